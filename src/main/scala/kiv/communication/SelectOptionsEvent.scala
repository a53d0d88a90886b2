/*
 * Carries a list of Booloption values, which apply forwards to GUI.selectOptions.
 */
package kiv.communication

import kiv.kivstate.Booloption

case class SelectOptionsEvent(options: List[Booloption]) extends Event {
  override def apply(GUI : GUIinterface): Unit = GUI.selectOptions(options)
}
