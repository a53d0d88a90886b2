/*
 * Applying this event forwards its enable flag to the GUI's save-button method.
 */
package kiv.communication

case class EnableTheorembaseSavebuttonEvent(enable: Boolean) extends Event {
  override def apply(GUI: GUIinterface) {GUI.enableTheorembaseSavebutton(enable)}
}
