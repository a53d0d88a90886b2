/*
 * Bundles one batch of graph changes and hands it to the GUI in a single updateGraph call.
 */
package kiv.communication

case class UpdateGraphEvent[T](gl: GraphListener[T],
                               addNodes: List[Node[T]],
                               removeNodes: List[T],
                               renameOrUpdateNodes: Map[T, Node[T]],
                               addEdges: List[Edge[T]],
                               removeEdges: List[Edge[T]]) extends Event {
  override def apply(GUI: GUIinterface) {
    GUI.updateGraph(gl, addNodes, removeNodes, renameOrUpdateNodes, addEdges, removeEdges)
  }
}
