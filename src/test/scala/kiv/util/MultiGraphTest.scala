package kiv.util

import org.junit.Assert._
import org.junit.Test

class MultiGraphTest {
  /** A removed loop is gone from its node too: the node's edges no longer list it, and the node is sorted. */
  @Test def removedLoopsLeaveTheirNodes(): Unit = {
    val graph = new MultiGraph[String, DefaultEdge[String]]
    graph.add("a"); graph.add("b")
    graph.add(DefaultEdge("a", "a")); graph.add(DefaultEdge("a", "b"))
    graph.removeLoops
    assertEquals(Set(DefaultEdge("a", "b")), graph.getAdjacentEdges("a"))
    assertEquals(List("a", "b"), graph.topological_sort())
  }
}
