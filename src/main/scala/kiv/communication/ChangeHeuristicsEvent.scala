/*
 * Applying this event passes its active flag and heuristic description to the GUI's
 * changeHeuristics.
 */
package kiv.communication

case class ChangeHeuristicsEvent(active: Boolean, heuristicDescription: String) extends Event {
  override def apply(GUI: GUIinterface) = {
    GUI.changeHeuristics(active, heuristicDescription)
  }
}
