/*
 * Applying this event opens the GUI project window with the project's name and its development
 * graph of units.
 */
package kiv.communication

import kiv.project.Unitname

case class WindowProjectEvent(projectname: String,
                              projectDevgraph: GraphListenable[Unitname]) extends Event {
  override def apply(GUI: GUIinterface) = GUI.windowProject(projectname, projectDevgraph)
}
