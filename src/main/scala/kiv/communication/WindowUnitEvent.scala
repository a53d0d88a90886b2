/*
 * Event that hands a project name and its unit development graph unchanged to the GUI's
 * windowUnit.
 */
package kiv.communication

import kiv.project.Unitname

case class WindowUnitEvent(projectname: String, projectDevgraph: GraphListenable[Unitname]) extends Event {
  override def apply(GUI: GUIinterface): Unit = GUI.windowUnit(projectname, projectDevgraph)
}
