/*
 * Defines the four atomic mover kinds as sealed singletons, each reporting whether it moves left,
 * right, both or neither, and printing itself as a keyword prefix.
 */
package kiv.prog

import kiv.printer.{Prepenv, Prepobj}
import kiv.util.KivType


sealed abstract class AtomicMoverType extends KivType {

  /**
   * Both flags default to false, so only overriding objects move; BothMover sets both.
   */
  def movesLeft: Boolean = false
  def movesRight: Boolean = false

}

case object NoMover extends AtomicMoverType {

  def NoMover: AtomicMoverType = this

  /**
   * Prints nothing, so an unmarked item gets no prefix; the other kinds end in a space before
   * following text.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rawstring("", pos)

}

case object LeftMover extends AtomicMoverType {

  def LeftMover: AtomicMoverType = this

  override def movesLeft: Boolean = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rawstring("left mover ", pos)

}

case object RightMover extends AtomicMoverType {

  def RightMover: AtomicMoverType = this

  override def movesRight: Boolean = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rawstring("right mover ", pos)

}

case object BothMover extends AtomicMoverType {

  def BothMover: AtomicMoverType = this

  override def movesRight: Boolean = true
  override def movesLeft: Boolean = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rawstring("both mover ", pos)

}
