/*
 * Holds an error message string that apply passes directly to GUI.writeError.
 */
package kiv.communication

case class WriteErrorEvent(errorMessage: String) extends Event {
  override def apply(GUI : GUIinterface): Unit = GUI.writeError(errorMessage)
}
