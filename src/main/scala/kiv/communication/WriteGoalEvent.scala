/*
 * Carries a Goal (Left) or text (Right); applying forwards that Either to writeGoal.
 */
package kiv.communication

case class WriteGoalEvent(goal : Either[Goal, String]) extends Event {
  def this(goal : Goal) = this(Left(goal))
  def this(goal : String) = this(Right(goal))
  override def apply(GUI : GUIinterface) { GUI.writeGoal(goal) }
}
