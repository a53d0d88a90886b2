/*
 * Event carrying an axiom dependency graph; applying it hands the nodes, edges and listenable
 * graph to the GUI's dependency viewer.
 */
package kiv.communication

case class ShowAxiomDependenciesGraphEvent(file: String,
                                           nodes: List[AxiomGraphNode],
                                           edges: List[AxiomGraphEdge],
                                           graph: GraphListenable[String]) extends Event {
  override def apply(GUI: GUIinterface) = GUI.viewAxiomDependencies(nodes, edges, graph)
}
