/*
 * Event whose apply hands its title and message to GUI.writeDisplay.
 */
package kiv.communication

case class WriteDisplayEvent(title: String, message: String) extends Event {
  override def apply(GUI: GUIinterface) {GUI.writeDisplay(title, message)}
}
