/*
 * When applied, passes the whole command list to GUIinterface.writeCommand in one call.
 */
package kiv.communication

case class WriteCommandEvent(commands : List[String]) extends Event {
  override def apply(GUI : GUIinterface) { GUI.writeCommand(commands) }
}
