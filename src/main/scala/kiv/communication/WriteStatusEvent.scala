/*
 * Applying this event sends the status text to the GUI's writeStatus method.
 */
package kiv.communication

case class WriteStatusEvent(status: String) extends Event {
  override def apply(GUI: GUIinterface) = {
    GUI.writeStatus(status)
  }
}
