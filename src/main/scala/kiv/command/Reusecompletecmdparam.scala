package kiv.command

import kiv.util.KivType

/** The theorems whose proofs are begun, proved or replayed one after another. */
case class Reusecompletecmdparam(reuselemmanames: List[String]) extends KivType
