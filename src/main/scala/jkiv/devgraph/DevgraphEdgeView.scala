package jkiv.devgraph

import jkiv.graph.GraphEdgeView
import kiv.communication.DevGraphEdge
import kiv.project.Unitname

/** An edge of the development graph: from a unit to a unit it uses. */
case class DevgraphEdgeView(edge: DevGraphEdge) extends GraphEdgeView[Unitname] {
  def source: Unitname = edge.source
  def target: Unitname = edge.target
}
