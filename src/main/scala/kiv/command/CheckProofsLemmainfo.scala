package kiv.command

import kiv.lemmabase.Lemmainfo0

/** The checks of a theorem's proof. No member of it is called on Lemmainfo0 yet. */
trait CheckProofsLemmainfo { self: Lemmainfo0 => }
