/*
 * Wraps a development-graph node for drawing: the id and name come from the node, the label adds
 * its symbol when it has one, and a library unit gets a dashed border.
 */
package jkiv.devgraph

import java.awt.Color

import jkiv.graph.GraphNodeView
import kiv.communication.DevGraphNode
import kiv.project.Unitname

/** A unit in the development graph: its name (and symbol), coloured by its status. */
case class DevgraphNodeView(node: DevGraphNode) extends GraphNodeView[Unitname] {
  def id: Unitname = node.id
  override def name: String = node.id.name
  def label: String = name + node.nodeSym.map(" " + _).getOrElse("")
  def dashed: Boolean = node.isLibrary
  def color: Color =
    // Checked in this order, so a unit that is both proved and locked is filled green.
    if (node.status.unitprovedp) new Color(150, 220, 150)
    else if (node.status.unitlockedp) new Color(160, 190, 240)
    else if (node.status.unitinvalidp) new Color(240, 150, 150)
    else if (node.status.unitinstalledp) new Color(250, 240, 170)
    else Color.white
}
