/*
 * Holds an optional index as a waitable command; the no-argument constructor leaves it None.
 */
package kiv.communication

case class GoalPopupResult(index: Option[Int]) extends Command with WaitableCommand
{
  def this() = this(None)

  def this(index: Int) = this(Some(index))
}
