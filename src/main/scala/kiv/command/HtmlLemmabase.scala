package kiv.command

import kiv.lemmabase.Lemmabase

/** The HTML export of a theorem base. No member of it is called on Lemmabase yet. */
trait HtmlLemmabase { self: Lemmabase => }
