package kiv.communication

import java.io.File

/** A node of a graph that the windows draw; id names it. */
trait Node[T] {
  def id: T
}

/** An edge of a graph that the windows draw, between the nodes with these ids. */
trait Edge[T] {
  def source: T
  def target: T
}

/** A view of a graph (in the windows) that follows its changes. */
trait GraphListener[T] {
  def update(addNodes: List[Node[T]], removeNodes: List[T], renameOrUpdateNodes: Map[T, Node[T]],
             addEdges: List[Edge[T]], removeEdges: List[Edge[T]]): Unit
  def hideNodes(nodesToHide: Set[Node[T]], hiddenNodeFile: Option[File]): Unit
}

/**
 * A graph of the system that views follow: each change goes to every listener as an
 * UpdateGraphEvent.
 */
trait GraphListenable[T] {
  def addListener(gl: GraphListener[T]): Unit
  def removeListener(gl: GraphListener[T]): Unit
}
