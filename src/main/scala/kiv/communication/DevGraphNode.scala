/*
 * A graph node for one unit, holding its status, a library flag and an optional node type.
 */
package kiv.communication

import kiv.project.{UnitStatus, Unitname}

case class DevGraphNode(id: Unitname, status: UnitStatus, isLibrary : Boolean, typ: Option[DevGraphNodeType]) extends Node[Unitname] {


  /**
   * None both when no type is set and when the type carries no symbol.
   */
  def nodeSym: Option[String] = typ match {
    case None => None
    case Some(nodeType) => nodeType.sym
  }
}
