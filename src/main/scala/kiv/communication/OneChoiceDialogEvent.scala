/*
 * Bundles items, label, title and buttons, which apply passes in that order to GUI.OneChoice.
 */
package kiv.communication

case class OneChoiceDialogEvent(items: List[String], label: String, title: String, buttons: List[String]) extends Event {
  override def apply(GUI : GUIinterface): Unit = GUI.OneChoice(items, label, title, buttons)
}
