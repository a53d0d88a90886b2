package kiv.rule

import kiv.util.KivType

/**
 * The side of a sequent a formula stands on: the antecedent (Leftloc) or the succedent (Rightloc).
 */
sealed abstract class Fmaloc extends KivType {
  def leftlocp: Boolean = false
  def rightlocp: Boolean = false
}

case object Leftloc extends Fmaloc {
  override def leftlocp = true
}

case object Rightloc extends Fmaloc {
  override def rightlocp = true
}

/**
 * The position of a formula in a sequent: its side and its 1-based index there.
 */
case class Fmapos(theloc: Fmaloc, thepos: Int) extends KivType
