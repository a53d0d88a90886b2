package kiv.prog

import kiv.util.KivType

/**
 * Which branch of an interleaving (IntPar) is preferred: none, the left or the right one, each
 * also in a variant that counts a blocked branch.
 */
sealed abstract class IntParPrecedence extends KivType

case object PrecSame extends IntParPrecedence
case object PrecLeft extends IntParPrecedence
case object PrecRight extends IntParPrecedence
case object PrecLeftBlocked extends IntParPrecedence
case object PrecRightBlocked extends IntParPrecedence
