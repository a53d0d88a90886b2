package kiv.kivstate

import kiv.util.KivType

/**
 * Marks a goal as holding an induction hypothesis, after an induction whose hypothesis carries no
 * further information.
 */
case object Dummyindhypinfo extends KivType
