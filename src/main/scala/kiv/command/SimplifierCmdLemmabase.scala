package kiv.command

import kiv.lemmabase.Lemmabase

/** The simplifier commands on a theorem base. No member of it is called on Lemmabase yet. */
trait SimplifierCmdLemmabase { self: Lemmabase => }
