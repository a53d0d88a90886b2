package kiv.kivstate

import kiv.util.KivType

/**
 * What the system is doing in a unit: no unit is open, a unit is open without a proof, a proof has
 * a current goal, or all goals of the proof are closed. A proof that searches a counterexample
 * (cntexp) simplifies strongly and never drops formulas.
 */
sealed abstract class Sysstate extends KivType {
  def cntexp : Boolean = false
}

case class Nounitstate() extends Sysstate
case class Noproofstate() extends Sysstate
case class Goalstate(override val cntexp : Boolean) extends Sysstate
case class Nogoalstate(override val cntexp : Boolean) extends Sysstate
