/*
 * Applying this event passes the list of heuristic names to the GUI's updateUnitOwnHeuristicSet.
 */
package kiv.communication

case class UpdateUnitOwnHeuristicSetEvent(heunames: List[String]) extends Event {
  override def apply(GUI: GUIinterface) = {
    GUI.updateUnitOwnHeuristicSet(heunames)
  }
}
