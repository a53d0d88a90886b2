/*
 * Singleton event whose application asks the given GUI to exit.
 */
package kiv.communication

case object ExitEvent extends Event {
  override def apply(GUI: GUIinterface) = GUI.exit()
}
