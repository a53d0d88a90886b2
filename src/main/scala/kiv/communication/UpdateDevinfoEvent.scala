/*
 * Event whose apply passes the wrapped Devinfo to the GUI's updateDevinfo.
 */
package kiv.communication

case class UpdateDevinfoEvent(state: kiv.kivstate.Devinfo) extends Event {
  override def apply(GUI : GUIinterface) {
    GUI.updateDevinfo(state)
  }
}
