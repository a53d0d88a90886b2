package kiv.proof

import kiv.util.KivType

/**
 * A tree with a value at each node and no sequents, e.g. the statistics of the simplifier rules.
 */
case class Ntree[A](ntreenode : A, ntreesubtr : List[Ntree[A]], ntreevalidation : Ntreevalidation) extends KivType

sealed abstract class Ntreevalidation extends KivType

/** The node needs no validation of its subtrees. */
case object Novalidation extends Ntreevalidation
