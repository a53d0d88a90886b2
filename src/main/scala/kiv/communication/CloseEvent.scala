/*
 * Singleton event whose application simply asks the given GUI to close.
 */
package kiv.communication

case object CloseEvent extends Event {
  override def apply(GUI: GUIinterface) = GUI.close()
}
