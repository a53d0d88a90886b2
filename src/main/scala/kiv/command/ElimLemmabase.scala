package kiv.command

import kiv.lemmabase.Lemmabase

/** The commands on a theorem base's elimination rules. No member of it is called on Lemmabase yet. */
trait ElimLemmabase { self: Lemmabase => }
