package kiv.util

import scala.collection.mutable
import kiv.project.{Devunit, Devgraph}
import kiv.util.ScalaExtensions.MutableSetExtensions
import scala.reflect._
import MultiGraph._
import kiv.project.{Specname, Unitname}

abstract class GenericEdge[Node] { val source: Node; val target: Node }

/**
 * As a case class, two DefaultEdges with the same source and target are equal, so a graph holds at
 * most one per ordered pair.
 */
case class DefaultEdge[Node](override val source: Node, override val target: Node) extends GenericEdge[Node]

/**
 * A directed multigraph. Self-loops are allowed, but not multi-edges, i.e. edges which connect the same pair of nodes
 * in the same direction. Note, however, that edges are only distinguished by their equality method. In other words,
 * when adding two different edges which are equal in the sense that Edge.equals(Edge) returns true, the second edge
 * will not be added. To guarantee multi-edges, make sure that the equality method of your Edge class is sufficiently
 * strict.
 *
 * The implementation assumes that the equality methods of the Node and Edge classes don't change during the lifetime
 * of the graph.
 *
 * @tparam Node the node type of the graph
 * @tparam Edge the edge type of the graph
 */
class MultiGraph[Node, Edge <: GenericEdge[Node]] {

/* ----------------------------------------- Nested classes ----------------------------------------- */

  class NodeWrapper(val node: Node, val incoming: mutable.Set[EdgeWrapper] = mutable.Set[EdgeWrapper](),
                    val outgoing: mutable.Set[EdgeWrapper] = mutable.Set[EdgeWrapper]())

  class EdgeWrapper(val edge: Edge, val source: NodeWrapper, val target: NodeWrapper)

/* ----------------------------------------- Fields and initialization ----------------------------------------- */

  /** the nodes in the graph **/
  private val nodes = mutable.Set[NodeWrapper]()

  /** the edges in the graph **/
  private val edges = mutable.Set[EdgeWrapper]()

/* ----------------------------------------- Basic queries ----------------------------------------- */

  /**
   * Returns the number of nodes.
   * @return the number of nodes
   */
  def nodeCount = nodes.size

  /**
   * Returns the graph's nodes.
   * @return the nodes
   */
  def getNodes = nodes.toList.map(_.node)

  /**
   * Returns the graph's edges.
   * @return the edges
   */
  def getEdges = edges.map(_.edge).toSet

/* ----------------------------------------- Modifying functions for nodes ----------------------------------------- */

  /**
   * Adds a node to the graph. If the node is already part of the graph, it will not be added again.
   * @param node the node to add
   */
  def add(node: Node) {
    // NodeWrapper has identity equality, so the set would accept a second wrapper for an equal
    // node. This contains check is what keeps nodes unique.
    if(!contains(node)) {
      assert(filterNodes(_ == node).isEmpty)
      nodes.add(new NodeWrapper(node))
    }
  }

  /**
   * Removes a node from the graph. Does nothing if the node is not part of the graph.
   * @param node the node to remove
   */
  def remove(node: Node) {
    if(contains(node)) {
      // Edges go first so that no edge wrapper keeps pointing at the removed node wrapper.
      removeAdjacentEdges(node)
      nodes.remove(getWrapper(node))
    }
  }

  /**
   * Removes nodes from the graph. Does nothing if a node is not part of the graph.
   * @param nodes_ the nodes to remove
   */
  def removeNodes(nodes_ : Set[Node]) {
    nodes_.foreach(remove)
  }

  /**
   * Returns true if a node has outgoing edges.
   * @param node the node to look at
   * @throws IllegalArgumentException if the node is not part of the graph
   * @return true, if the node has outgoing edges, false otherwise
   */
  def hasOutgoingEdges(node: Node) = getWrapper(node).outgoing.nonEmpty

  /**
   * Returns true if a node has incoming edges.
   * @param node the node to look at
   * @throws IllegalArgumentException if the node is not part of the graph
   * @return true, if the node has incoming edges, false otherwise
   */
  def hasIncomingEdges(node: Node) = getWrapper(node).incoming.nonEmpty

  /**
   * Returns outgoing edges of a node.
   * @param node the node to look at
   * @throws IllegalArgumentException if the node is not part of the graph
   * @return the outgoing edges
   */
  def getOutgoingEdges(node: Node) = getWrapper(node).outgoing.map(_.edge).toSet

  /**
   * Returns incoming edges of a node.
   * @param node the node to look at
   * @throws IllegalArgumentException if the node is not part of the graph
   * @return the incoming edges
   */
  def getIncomingEdges(node: Node) = getWrapper(node).incoming.map(_.edge).toSet

  /**
   * Returns the edges adjacent to a node.
   * @param node the node to look at
   * @throws IllegalArgumentException if the node is not part of the graph
   * @return the adjacent edges
   */
  def getAdjacentEdges(node: Node): Set[Edge] = {
    val wrapper = getWrapper(node)
    (wrapper.incoming ++ wrapper.outgoing).map(_.edge).toSet
  }

  /**
   * Returns the edges adjacent to some nodes. Note that some edges might be returned even though they are not adjacent
   * to *every* node.
   * @param nodes the nodes to look at
   * @tparam T any subtype of Node
   * @throws AssertionError iff one or more of the nodes is not part of the graph
   * @return the adjacent edges
   */
  def getAdjacentEdges[T <: Node](nodes: Set[T]): Set[Edge] = {
    // Checking every node before collecting turns a missing node into an AssertionError instead of
    // the IllegalArgumentException from getWrapper.
    nodes.foreach(node => assert(contains(node), "node " + node + " not part of the graph"))
    // Flattening into a Set lists an edge between two of the given nodes only once.
    nodes.map(node => getAdjacentEdges(node)).flatten
  }

  /**
   * Removes all edges which are adjacent to the supplied node.
   * @param node the node for which the edges in question are adjacent
   */
  def removeAdjacentEdges(node: Node) {
    // A self-loop is both incoming and outgoing, but the Set holds it once, so it is not removed
    // twice.
    removeEdges(getAdjacentEdges(node))
  }

  /**
   * Returns a single node for which the supplied function returns true. If more than one node
   * exists, for which the function returns true, an AssertionError is thrown.
   * @param f a function which returns true for at most one node
   * @throws AssertionError iff more than one nodes yields true for f
   * @return some node for which f returns true, or None if no such node exists
   */
  def getNode(f: Node => Boolean): Option[Node] = {
    val candidates = filterNodes(f)
    // The matching candidates are used as the assertion message.
    assert(candidates.size <= 1, candidates)
    if(candidates.isEmpty) None else Some(candidates.head)
  }

  /**
   * If the node set contains a single item of type T, that value is returned, else an AssertionError is thrown. If
   * there is no item of type T, None is returned.
   * @tparam T the node type to look for
   * @throws AssertionError iff more than one nodes is of type T
   * @return Some[T] if there is a single node of type T, None otherwise
   */
  def getNode[T <: Node : ClassTag]: Option[T] = getNode(classTag[T].unapply(_).isDefined).asInstanceOf[Option[T]]

  /**
   * Returns true if the graph contains the supplied node.
   * @param node the node to look for
   * @return true if the node is part of the graph, false otherwise
   */
  def contains(node: Node) = getWrapperOpt(node).isDefined

  /**
   * Filters the nodes by a function f. The function should return true exactly for those nodes which should be returned.
   * @param f the filter function
   * @return the nodes for which f returns true
   */
  def filterNodes(f: Node => Boolean) = nodes.filter(n => f(n.node)).map(_.node).toSet

  /**
   * Filters the nodes by type.
   * @tparam T the type of node to filter for
   * @return the nodes of type T
   */
  def filterNodes[T <: Node : ClassTag] = nodes.map(_.node).filterType[T].toSet

  /**
   * Applies a function to all nodes.
   * @param f any function accepting a node as an argument
   */
  def foreachNode(f: Node => Unit) {
    nodes.foreach(n => f(n.node))
  }

  /**
   * Maps a function to all nodes.
   * @param f a function
   * @tparam T the result type of the function
   * @return the set of computed values
   */
  def mapNodes[T](f: Node => T) = nodes.map(n => f(n.node)).toSet

  /**
   * Maps a function to all nodes and only returns the non-None results.
   * @param f a function
   * @tparam T the return type
   * @return the set of all Some[T] values returned by f
   */
  def flatMapNodes[T](f: Node => Option[T]) = nodes.flatMap(n => f(n.node)).toSet

/* ----------------------------------------- Modifying functions for edges ----------------------------------------- */

  /**
   * Returns the number of edges in the graph.
   * @return the edge count
   */
  def edgeCount = edges.size

  /**
   * Adds an edge to the graph. If the edge is already part of the graph, it will not be added again.
   * @param edge the edge to add
   */
  def add(edge: Edge) = if(!contains(edge)) {
    // Both endpoints must already be in the graph, otherwise IllegalArgumentException is thrown
    // and nothing is added.
    val source = getWrapper(edge.source)
    val target = getWrapper(edge.target)
    val wrapper = new EdgeWrapper(edge, source, target)
    // The same wrapper is stored in both endpoint sets and in edges. Every removal has to update
    // all three sets to keep them consistent.
    source.outgoing.add(wrapper)
    target.incoming.add(wrapper)
    edges.add(wrapper)
  }

  /**
   * Removes an edge from the graph.
   * @param edge the edge to remove
   * @throws IllegalArgumentException if the edge is not part of the graph
   */
  def remove(edge: Edge): Unit = remove(getWrapper(edge))

  /**
   * Removes an edge from the graph.
   * @param wrapper the wrapped edge to remove
   * @return true if the edge was part of the graph, false otherwise
   */
  private def remove(wrapper: EdgeWrapper): Boolean = {
    // The Boolean returned is the result of the last removal, the one from the target's incoming
    // set.
    edges.remove(wrapper)
    wrapper.source.outgoing.remove(wrapper)
    wrapper.target.incoming.remove(wrapper)
  }

  /**
   * Like remove(Edge), but removes multiple edges.
   * @param edges_ the edges to remove
   */
  def removeEdges(edges_ : Set[Edge]) {
    edges_.foreach(remove)
  }

  /**
   * Returns true if the graph contains the supplied edge.
   * @param edge the edge to look for
   * @return true if the edge is part of the graph, false otherwise
   */
  def contains(edge: Edge) = edges.exists(_.edge == edge)

  /**
   * Filters the edges by a function f. The function should return true exactly for those edges which should be returned.
   * @param f the filter function
   * @return the edges for which f returns true
   */
  def filterEdges(f: Edge => Boolean) = edges.filter(e => f(e.edge)).map(_.edge).toSet

  /**
   * Filters the edges by type.
   * @tparam T the type of edge to filter for
   * @return the edges of type T
   */
  def filterEdges[T <: Edge : ClassTag] = edges.map(_.edge).filterType[T].toSet

  /**
   * Applies a function to all edges.
   * @param f any function accepting a edge as an argument
   */
  def foreachEdge(f: Edge => Unit) {
    edges.foreach(w => f(w.edge))
  }

  /**
   * Removes the loops from the multigraph, i.e. all edges (v,v), v node of the graph.
   */
  def removeLoops = edges.filter(w => w.source == w.target).foreach(remove)

/* ----------------------------------------- Computations ----------------------------------------- */

  /**
   * This function computes a topological sorting of the graph. In other words, it returns a list psi of all the nodes
   * such that no node is reachable from any of its successors by traversing only outgoing edges. Note that the graph
   * should be cycle-free for this result to have any meaningful application.
   *
   * This function also destroys the graph, i.e. all edges will be removed.
   * @throws Usererror if the graph has a cycle
   * @return the list of topologically sorted nodes
   */
  def topological_sort() = {
    // Kahn-style sort: repeatedly take a node with no incoming edges and delete its outgoing
    // edges. The edges are deleted from this graph itself, so call it on a copy if the edges are
    // still needed.
    val sorting = mutable.ListBuffer[NodeWrapper]()
    val initialNodes = mutable.ListBuffer(getInitialNodeWrappers().toSeq :_*)
    while(initialNodes.nonEmpty) {
      val nextNode = initialNodes.remove(0)
      sorting += nextNode
      // The outgoing set is copied first because remove(edge) deletes from nextNode.outgoing while
      // the loop runs.
      val outgoingEdges = nextNode.outgoing.toSet
      outgoingEdges.foreach(edge => {
        remove(edge)
        // A target is queued only when its last incoming edge is gone, so it is queued once even
        // when several edges lead to it from nextNode. A node on a self-loop or a cycle never
        // reaches zero incoming edges, so it never enters the sorting.
        if(edge.target.incoming.isEmpty) initialNodes += edge.target
      })
    }
    // the graph is acyclic iff we have deleted all edges
    if(edgeCount!=0) throw Usererror(List("cycle with edges "+edges.map(_.edge)))
    sorting.map(_.node).toList
  }

  /**
   * Returns all the nodes reachable via the outgoing edges from a set of initial nodes, including those nodes.
   * An optional function can be supplied to reject any edges for which the functions returns false.
   * @param initialNodes the initial nodes
   * @param edgeTest an optional function to reject any edges
   * @tparam T any subtype of Node
   * @return the set of reachable nodes
   */
  def reachableNodes[T <: Node](initialNodes: Set[T], edgeTest: Edge => Boolean = _ => true) = {
    // The initial nodes are always part of the result. Any node not in the graph throws
    // IllegalArgumentException.
    val initialNodesSeq = initialNodes.map(getWrapper)

    val remainingNodes = mutable.Queue[NodeWrapper]()
    val discoveredNodes = mutable.Set[NodeWrapper]()
    remainingNodes ++= initialNodesSeq
    discoveredNodes ++= initialNodesSeq

    while(remainingNodes.nonEmpty) {
      val node = remainingNodes.dequeue()
      node.outgoing.foreach(edge => {
        // A node is marked when it is enqueued, not when it is dequeued, so it is never queued
        // twice. An edge rejected by edgeTest does not stop its target being reached through
        // another edge.
        if(edgeTest(edge.edge) && !discoveredNodes.contains(edge.target)) {
          remainingNodes.enqueue(edge.target)
          discoveredNodes.add(edge.target)
        }
      })
    }

    discoveredNodes.map(_.node).toSet
  }

  /**
   * The state of the depth first search. Used internally to distinguish between the different types of
   * depth first search edges.
   */
  type DFSState = mutable.Map[NodeWrapper, DFSNodeLabel.Type]

  /**
   * Returns a new DFSState. To be used in conjunction with depthFirstSearch.
   * @return a new DFSState
   */
  def initialDFSState(): DFSState = mutable.Map[NodeWrapper, DFSNodeLabel.Type]()

  /**
   * Performs depth first search on the graph. May be called multiple times to run DFS from different start nodes.
   *
   * @param startNode the node where the search is to be started
   * @param edgefun a callback function which will get called for each edge that is being traversed
   * @param nodeLabeling the DFSState array needs to be initialized with initialDFSState() and may not be altered or
   *                     used between successive calls to depthFirstSearch
   * @throws IllegalArgumentException if the startNode is not part of the graph
   */
  def depthFirstSearch(startNode: Node, edgefun: (Edge, DFSEdgeLabel.Type) => Unit, nodeLabeling: DFSState) {
    // Every node labelled by an earlier call must already be Explored, so a DFSState left
    // half-finished fails here.
    assert(nodeLabeling.forall(_._2==DFSNodeLabel.Explored))
    val wrapper = getWrapper(startNode)

    // simple check that the start node is not explored yet
    if(!nodeLabeling.contains(wrapper)) {
      // mark initial starting node as being discovered
      nodeLabeling += (wrapper -> DFSNodeLabel.Discovered)
      // The path is an explicit stack of (node, iterator over its outgoing edges), so the search
      // of a node resumes where it stopped. Callbacks must not add or remove edges while the
      // search runs, because these iterators stay open over the outgoing sets.
      var path = List[(NodeWrapper, Iterator[EdgeWrapper])]((wrapper, wrapper.outgoing.iterator))
      // loop until we are done
      while(path.nonEmpty) {
        val (nextNode, edgeIter)=path.head
        var foundNewNode = false
        // try to find an unexplored node
        while(!foundNewNode && edgeIter.hasNext) {
          val edge = edgeIter.next()
          val target = edge.target
          if(nodeLabeling.contains(target)) {
            // if the node is discovered, we are dealing with a back edge
            if(nodeLabeling(target)==DFSNodeLabel.Discovered) edgefun(edge.edge, DFSEdgeLabel.Back)
            else edgefun(edge.edge, if(path.contains(edge.target)) DFSEdgeLabel.Forward else DFSEdgeLabel.Cross)
          } else {
            edgefun(edge.edge, DFSEdgeLabel.Tree)
            nodeLabeling += (target -> DFSNodeLabel.Discovered)
            path = path.::((target, target.outgoing.iterator))
            // Only one tree edge is followed per step. The parent's iterator is kept and continued
            // once the child is Explored.
            foundNewNode = true
          }
        }
        // if we didn't find an unexplored node, assign explored label
        if(!foundNewNode) {
          nodeLabeling += (nextNode -> DFSNodeLabel.Explored)
          path = path.tail
        }
      }
    }
  }

/* ----------------------------------------- Copying ----------------------------------------- */

  /**
   * Creates a copy of the graph.
   * @return the copy
   */
  def copy = {
    val copiedGraph = new MultiGraph[Node, Edge]
    // Nodes are added before edges because add(edge) needs both endpoints present. Node and Edge
    // objects are shared with the copy, not duplicated.
    getNodes.foreach(copiedGraph.add)
    getEdges.foreach(copiedGraph.add)
    copiedGraph
  }

/* ----------------------------------------- Private members ----------------------------------------- */

  private def getInitialNodeWrappers() = nodes.filter(_.incoming.isEmpty).toSet

  /**
   * Nodes are found by a linear scan using Node equality, so contains, add and getWrapper cost
   * O(number of nodes).
   */
  private def getWrapper(node: Node) = {
    val candidate = getWrapperOpt(node)
    if(candidate.isEmpty) throw new IllegalArgumentException(node.toString+" not found")
    candidate.get
  }

  private def getWrapperOpt(node: Node) = nodes.find(_.node==node)

  private def getWrapper(edge: Edge) = {
    val candidate = getWrapperOpt(edge)
    if(candidate.isEmpty) throw new IllegalArgumentException(edge.toString+" not found")
    candidate.get
  }

  private def getWrapperOpt(edge: Edge) = edges.find(_.edge==edge)

}

object MultiGraph {

  /**
   * The state of a node in the depth first search.
   */
  object DFSNodeLabel extends Enumeration {
    type Type = Value
    val Discovered, Explored = Value
  }

  /**
   * The label of an edge in the depth first search.
   */
  object DFSEdgeLabel extends Enumeration {
    type Type = Value
    val Tree, Back, Forward, Cross = Value
  }

/* ----------------------------------------- Conversion from Devgraph  ----------------------------------------- */

  /**
   * Converts a Devgraph to a multi-graph with DefaultEdges.
   * @param devgraph the devgraph
   * @param nodef a function mapping Devunit's to an (optional) node object
   * @tparam Node the Node type of the graph
   * @return the graph resulting from the Devgraph
   */
  def toGraph[Node](devgraph: Devgraph, nodef: Devunit => Option[Node]) = {
    val graph = new MultiGraph[Node, DefaultEdge[Node]]
    val unitnameToNode = mutable.Map[Unitname, Node]()

    // first create the nodes
    (devgraph.devspeclist ++ devgraph.devmodlist).foreach(unit => nodef(unit) match {
      case Some(node) => {
        graph.add(node)
        unitnameToNode += (unit.unitname -> node)
      }
      case None =>
    })

    // now create the edges
    devgraph.devspeclist.foreach(unit => {
      val sourceOpt = unitnameToNode.get(unit.unitname)
      unit.specusing.foreach(specusing => {
        val targetOpt = unitnameToNode.get(Specname(specusing))
        if(sourceOpt.isDefined && targetOpt.isDefined)
          // Edges point from a spec to each spec it uses. Repeated uses of the same spec produce
          // equal DefaultEdges and collapse into one edge.
          graph.add(DefaultEdge[Node](sourceOpt.get, targetOpt.get))
      })
    })

    devgraph.devmodlist.foreach(unit => unitnameToNode.get(unit.unitname) match {
      case Some(modnode) => {
        val exportName = Specname(unit.modexport)
        val importName = Specname(unit.modimport)
        // A module gets edges to its export and import specs. If both are the same spec, only one
        // edge results.
        unitnameToNode.get(exportName).foreach(exportNode =>
          graph.add(DefaultEdge[Node](modnode, exportNode)))
        unitnameToNode.get(importName).foreach(importNode =>
          graph.add(DefaultEdge[Node](modnode, importNode)))
      }
      case _ =>
    })

    graph
  }

  /**
   * A devgraph node wrapper class.
   * @param unit the wrappped devunit
   */
  class DevgraphNode(val unit: Devunit)

  /**
   * Converts a devgraph to a MultiGraph by wrapping the devunits in DevgraphNodes and connecting these nodes
   * with the correct edges.
   * @param devgraph the devgraph
   * @return the resulting graph
   */
  def fromDevgraph(devgraph: Devgraph) = toGraph[DevgraphNode](devgraph, node => Some(new DevgraphNode(node)))

}
