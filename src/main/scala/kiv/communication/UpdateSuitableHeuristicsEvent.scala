/*
 * Applying this event passes both heuristic lists, unchanged and in order, to the GUI's
 * updateSuitableHeuristics.
 */
package kiv.communication

case class UpdateSuitableHeuristicsEvent(heus: List[(String, List[String])], heus_own_choice: List[String]) extends Event {
  override def apply(GUI: GUIinterface) = {
    GUI.updateSuitableHeuristics(heus, heus_own_choice)
  }
}
