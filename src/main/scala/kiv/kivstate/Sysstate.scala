package kiv.kivstate

import kiv.util.KivType

/**
 * What the system is doing in a unit: no unit is open, a unit is open without a proof, a proof has
 * a current goal, or all goals of the proof are closed.
 */
sealed abstract class Sysstate extends KivType

case class Nounitstate() extends Sysstate
case class Noproofstate() extends Sysstate
case class Goalstate() extends Sysstate
case class Nogoalstate() extends Sysstate
