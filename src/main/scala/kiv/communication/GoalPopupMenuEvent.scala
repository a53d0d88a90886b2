/*
 * Applying this event makes the GUI show a goal popup menu built from these strings.
 */
package kiv.communication

//Popupmenus
case class GoalPopupMenuEvent(seqlist: List[String]) extends Event {
  override def apply(GUI: GUIinterface) = GUI.goalPopupMenu(seqlist)
}
