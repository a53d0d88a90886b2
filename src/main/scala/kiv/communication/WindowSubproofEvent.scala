/*
 * Applying this event opens the GUI subproof window for the named project.
 */
package kiv.communication

case class WindowSubproofEvent(projectname: String) extends Event {
  override def apply(GUI: GUIinterface) = GUI.windowSubproof(projectname)
}
