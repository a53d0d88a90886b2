package kiv.command

import kiv.lemmabase.Lemmainfo0

/** The HTML export of a theorem. No member of it is called on Lemmainfo0 yet. */
trait HtmlLemmainfo { self: Lemmainfo0 => }
