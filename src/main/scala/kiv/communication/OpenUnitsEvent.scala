/*
 * Applying this event hands its list of unit names to the GUI's setOpenUnits.
 */
package kiv.communication

import kiv.project.Unitname

case class OpenUnitsEvent(units : List[Unitname]) extends Event {
  override def apply(GUI : GUIinterface) = GUI.setOpenUnits(units)
}
