package kiv.communication

/** A message from the system to the windows; TheEventQueue hands it to each window. */
trait Event {
  def apply(GUI: GUIinterface): Unit
}
