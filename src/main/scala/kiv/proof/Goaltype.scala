package kiv.proof

import kiv.util.KivType

/**
 * The kind of an open premise of a proof tree: a main goal still to be proved, or a goal that
 * is closed by a lemma of the theorem base (Lemmagoaltype) or of a used specification
 * (Speclemmagoaltype). Rules name the goal types they apply to.
 */
sealed abstract class Goaltype extends KivType

case object Maingoaltype extends Goaltype
case object Lemmagoaltype extends Goaltype
case object Speclemmagoaltype extends Goaltype
case object Basicgoaltype extends Goaltype
