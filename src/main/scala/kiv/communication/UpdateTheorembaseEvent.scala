/*
 * Applying this event hands the unit name and its lemma list to the GUI's updateTheorembase.
 */
package kiv.communication

import kiv.lemmabase._
import kiv.project.Unitname

case class UpdateTheorembaseEvent(unit: Unitname, lemmas: List[Lemmainfo0]) extends Event {
  override def apply(GUI: GUIinterface) = {
    GUI.updateTheorembase(unit, lemmas)
  }
}
