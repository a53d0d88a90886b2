package kiv.graph

import kiv.communication.{GraphListenable, GraphListener}

/**
 * The graph of the axioms and lemmas of a theorem base that a window shows: the event that opens
 * the window carries its nodes and edges, and the window registers here. A shown dependency
 * graph does not change afterwards, so no update is ever sent.
 */
class AxiomGraphUpdate extends GraphListenable[String] {
  private var listeners: List[GraphListener[String]] = Nil

  def addListener(gl: GraphListener[String]): Unit = synchronized { listeners = gl :: listeners }

  def removeListener(gl: GraphListener[String]): Unit = synchronized { listeners = listeners.filterNot(_ eq gl) }
}
