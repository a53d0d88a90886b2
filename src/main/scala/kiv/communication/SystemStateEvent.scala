/*
 * Event that, when applied, passes its stored state to the GUI's setSystemState.
 */
package kiv.communication

case class SystemStateEvent(state : SystemState) extends Event {
  override def apply(GUI : GUIinterface) {
    GUI.setSystemState(state)
  }
}
