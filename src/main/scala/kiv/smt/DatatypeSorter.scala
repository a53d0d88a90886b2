package kiv.smt

import kiv.util._
import kiv.expr._

/**
 * Helps to sort datatypes by dependencies
 */
object DatatypeSorter {

  // graph to perform topological sort on
  abstract class Node {
    def sorts: Set[TyCo]
  }

  /** Wraps `OldDatatype` for use in graph. */
  case class DatatypeNode(datatype: OldDatatype) extends Node {
    def sorts = datatype.sortlist.toSet
  }

  /** Wraps `UnconstrainedArrayInstance` for use in graph. */
  case class ArrayNode(array: UnconstrainedArrayInstance) extends Node {
    def sorts = Set(array.sort)
  }

  /** Wraps `ListInstance` for use in graph. */
  case class ListNode(list: ListInstance) extends Node {
    def sorts = Set(list.sort)
  }

  /** Wraps `SetInstance` for use in graph. */
  case class SetNode(set: SetInstance) extends Node {
    def sorts = Set(set.sort)
  }

  /** Graph edge */
  case class Edge(override val source: Node, override val target: Node) extends GenericEdge[Node]

  /**
   * Sorts provided datatypes, array instances, list instances and set instances using topological sorting on a dependency graph. */
  def sortDataTypes(
    dataTypes: List[OldDatatype], unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
    listInstances: List[ListInstance], setInstances: List[SetInstance]
  ): List[Node] = {
    val graph = new MultiGraph[Node, Edge]()

    dataTypes foreach (datatype => graph.add(DatatypeNode(datatype)))
    unconstrainedArrayInstances foreach (array => graph.add(ArrayNode(array)))
    listInstances foreach (list => graph.add(ListNode(list)))
    setInstances foreach (set => graph.add(SetNode(set)))

    // Add dependencies between datatypes based on constructor arguments
    for (datatype <- dataTypes)
      for (c <- datatype.constructorlist) yield {
        val typ1 = c.constrop.typ
        val typelist = typ1 match {
          case Sorttype(_) => Nil
          case Funtype(tl, _) => tl
          // Only constant and function-typed constructors are handled; any other type aborts the
          // sort with a Typeerror.
          case _ => throw Typeerror("sortDataTypes: Type " + c.constrop.typ + " of constructor not supported")
        }
        for (typ <- typelist) {
          val dependentSort = typ.toSort
          // Argument sorts owned by no node in the graph add no edge.
          val sourceNode = graph.getNode(x => x.sorts.contains(dependentSort))
          // If a sort depends on itself, we do not add an edge in the graph.
          if (sourceNode.isDefined && sourceNode.get.sorts.intersect(datatype.sortlist.toSet).isEmpty)
            // Case-class equality makes this new wrapper equal to the node added above, so the
            // edge joins the existing node rather than a fresh one.
            graph.add(Edge(sourceNode.get, DatatypeNode(datatype)))
        }
      }

    // Add dependencies based on element types
    unconstrainedArrayInstances.foreach(arrayInstance => {
      // Arrays depend on both their index and element sorts, so every matching node becomes a
      // source, unlike lists and sets, which take one.
      val sourceNodes = graph.filterNodes(x => x.sorts.intersect(Set(arrayInstance.index, arrayInstance.elem.toSort)).nonEmpty)
      sourceNodes.foreach(sourceNode =>
        graph.add(Edge(sourceNode, ArrayNode(arrayInstance)))
      )
    })
    listInstances.foreach(listInstance => {
      val sourceNode = graph.getNode(x => x.sorts.contains(listInstance.elem.toSort))
      if (sourceNode.isDefined)
        graph.add(Edge(sourceNode.get, ListNode(listInstance)))
    })
    setInstances.foreach(setInstance => {
      val sourceNode = graph.getNode(x => x.sorts.contains(setInstance.elem.toSort))
      if (sourceNode.isDefined)
        graph.add(Edge(sourceNode.get, SetNode(setInstance)))
    })

    // Edges run from a dependency to its user, so dependencies come before the nodes that use
    // them.
    return graph.topological_sort()
  }
}
