/*
 * Carries a label, the offered heuristics and the selected ones, and hands them unchanged to
 * writeHeuristic when applied to a GUI.
 */
package kiv.communication

/**
  * Sends a dialog for choosing/unchoosing heuristics
  */
case class WriteHeuristicEvent(label: String,
                               heuristics: List[String],
                               selected: List[String]) extends Event {
  override def apply(GUI: GUIinterface): Unit =
    GUI.writeHeuristic(label, heuristics, selected)
}
