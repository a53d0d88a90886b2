/*
 * Packs everything the GUI needs to switch to a development unit and passes it on when applied.
 */
package kiv.communication

import kiv.project.{Devunit, Unitname}

import java.io.File

case class SwitchUnitEvent(unit: Devunit, hasProof: Boolean, directory: File, specText: String,
                           sigentry: List[SigData], used: List[Unitname], users: List[Unitname]) extends Event {
  /**
   * The event does no work itself; all seven fields go unchanged, in constructor order, to
   * switchUnit.
   */
  override def apply(GUI: GUIinterface) = GUI.switchUnit(unit, hasProof, directory, specText, sigentry, used, users)
}
