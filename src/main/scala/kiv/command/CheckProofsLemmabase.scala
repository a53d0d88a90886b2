package kiv.command

import kiv.lemmabase.Lemmabase

/** The checks of a theorem base's proofs. No member of it is called on Lemmabase yet. */
trait CheckProofsLemmabase { self: Lemmabase => }
