/*
 * Holds a text and a flag that apply hands straight to GUI.readConfirm.
 */
package kiv.communication

case class ReadConfirmEvent(text: String, flag: Boolean) extends Event {
  override def apply(GUI : GUIinterface): Unit = GUI.readConfirm(text, flag)
}
