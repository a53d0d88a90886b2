package kiv.gui

import java.io.File

import kiv.communication._
import kiv.project.{Devgraph, Devunit, Specname, Unitname}

/**
 * The development graph of the project as the project and unit windows draw it: a listener gets
 * the units (with their status and whether they come from a library) and the edges from each
 * specification to the specifications it uses and from each module to its export and import
 * specifications, then the units to hide. The units to hide are listed in statusfile, one name
 * a line; the window writes the file when units are hidden or shown.
 */
class DevgraphListenable(dvg : Devgraph, statusfile : File) extends GraphListenable[Unitname] {
  private var listeners : List[GraphListener[Unitname]] = Nil

  /** The kind of the installed specification that the node shows (with its symbol and menu entries). */
  private def node_type(unit : Devunit) : Option[DevGraphNodeType] = unit.specspec match {
    case Some(spec) if spec.dataasmspecp || spec.reduceddataasmspecp || spec.dataasmrenamingspecp => Some(DataASMNode)
    case Some(spec) if spec.dataasmreductionspecp => Some(DataASMReductionNode)
    case Some(spec) if spec.dataasmrefinementspecp => Some(DataASMRefinementNode)
    case _ => None
  }

  val nodes : List[Node[Unitname]] =
    dvg.devspeclist.map(unit => DevGraphNode(unit.unitname, unit.specstatus, unit.libp, node_type(unit))) :::
      dvg.devmodlist.map(unit => DevGraphNode(unit.unitname, unit.modstatus, unit.libp, None))

  val edges : List[Edge[Unitname]] =
    dvg.devspeclist.flatMap(unit => unit.specusing.distinct.map(used =>
      DevGraphEdge(unit.unitname, Specname(used), false))) :::
      dvg.devmodlist.flatMap(unit => List(unit.modexport, unit.modimport).distinct.map(spec =>
        DevGraphEdge(unit.unitname, Specname(spec), false)))

  /** The units named in the status file. */
  def hidden_nodes : Set[Node[Unitname]] =
    if (!statusfile.isFile) Set()
    else {
      val names = kiv.fileio.file.read_lines_from_file(statusfile.getPath).map(_.trim).filter(_ != "").toSet
      nodes.filter(node => names.contains(node.id.name)).toSet
    }

  override def addListener(gl : GraphListener[Unitname]) : Unit = {
    synchronized { listeners = gl :: listeners }
    DialogFct.send(UpdateGraphEvent(gl, nodes, Nil, Map(), edges, Nil))
    DialogFct.send(HideUnitInGraphEvent(gl, hidden_nodes, Some(statusfile)))
  }

  override def removeListener(gl : GraphListener[Unitname]) : Unit =
    synchronized { listeners = listeners.filterNot(_ eq gl) }
}
