/*
 * Wraps button labels and a graph of Unitname nodes, which apply forwards unchanged to
 * GUI.nodechoicelist.
 */
package kiv.communication

import kiv.project.Unitname

case class NodechoicelistEvent(buttons: List[String], projectDevgraph: GraphListenable[Unitname]) extends Event {
  override def apply(GUI : GUIinterface): Unit = GUI.nodechoicelist(buttons, projectDevgraph)
}
