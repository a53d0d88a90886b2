package kiv.command

import kiv.lemmabase.LemmainfoList

/** The checks of the proofs of a list of theorems. No member of it is called on LemmainfoList yet. */
trait CheckProofsLemmainfoList { self: LemmainfoList => }
