/*
 * Carries a request to hide given nodes of a listener's graph, applied by forwarding it to the
 * GUI.
 */
package kiv.communication

import java.io.File

case class HideUnitInGraphEvent[T](gl: GraphListener[T],
                                   nodesToHide: Set[Node[T]],
                                   file: Option[File]) extends Event {
  override def apply(GUI: GUIinterface) {
    GUI.hideNodesInGraph(gl, nodesToHide, file)
  }
}
