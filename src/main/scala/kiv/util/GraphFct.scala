package kiv.util

import scala.annotation.tailrec
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._


/**
 *
 * A graph is represented as a list of nodes. Each node
 * is a pair. The car is the node itself, the cdr is a list of successor nodes.
 * This is the directed, adjacency list representation.
 */
object GraphFct  {

  /**
   * Returns an empty graph.
   * @return the empty graph
   */
  def graph_empty[A](): List[(A, List[A])] = List()

  /**
   * Add a node n to a graph. If the node already belongs to g,
   * g is returned.
   * @param g the graph
   * @param n the new node to add
   * @return the extended graph
   */
  def graph_add_node[A](g : List[(A, List[A])], n : A) : List[(A, List[A])] =
    // Keeps g unchanged when n already has an entry; otherwise prepends n with no successors.
    orl({Primitive.assoc(n, g); g},
      (n, Nil) :: g)

  def graph_add_nodes[A](g : List[(A, List[A])], ns : List[A]) : List[(A, List[A])] =
    ns.foldLeft(g)((g1, n) => graph_add_node(g1, n))

  // adds the successors bs to the entry of node a, which must already be in g
  def graph_add_verts_h[A](g : List[(A, List[A])], a : A, bs : List[A]) : List[(A, List[A])] =
    // There is no empty-list case: a must already have an entry, which graph_add_verts guarantees
    // by adding it first.
    if (a == g.head._1) (a, Primitive.detunion(bs, g.head._2)) :: g.tail
    else g.head :: graph_add_verts_h(g.tail, a, bs)

  def graph_add_verts[A](g0 : List[(A, List[A])], vs : (A, List[A])) : List[(A, List[A])] = {
    val a = vs._1
    val bs = vs._2
    var g = graph_add_node(g0, a)
    // Successors get their own entries too, so traversals that look up each node's entry find
    // every target.
    g = graph_add_nodes(g, bs)
    g = graph_add_verts_h(g, a, bs)
    return g
  }

  /**
   * Adds the edge v to the graph.
   */
  def graph_add_vert[A](g : List[(A, List[A])], v : (A, A)) : List[(A, List[A])] =
    graph_add_verts(g, (v._1, List(v._2)))

  /**
   * Merges two graphs.
   * @param g1 the first graph
   * @param g2 the second graph
   * @return The graph that contains both the nodes and the edges of the
   * two graphs.
   */
  def graph_union[A](g1 : List[(A, List[A])], g2 : List[(A, List[A])]) : List[(A, List[A])] =
    g2.foldLeft(g1)((g0, vs) => graph_add_verts(g0, vs))

  /**
   * Returns the nodes of a graph.
   * @param g the graph
   * @return the list of nodes of the graph
   */
  def graph_get_nodes[A, B](g : List[(A, B)]) = Primitive.fsts(g)

  // returns (acyclic nodes, true) if no cycle is reachable from nodes, else (cycle, false)
  def graph_detect_cycle_h[A](revpath : List[A], nodes : List[A], graph : List[(A, List[A])], acyclicnodes : List[A]) : (List[A], Boolean) =
    if (nodes.isEmpty) (acyclicnodes, true)
    else {
      val carnodes = nodes.head
      val usednodes = ListFct.assocsnd(carnodes, graph)
      val toconsider = Primitive.detdifference(usednodes, acyclicnodes)
      if (!toconsider.isEmpty) {
        // A successor already on the current path closes a cycle.
        val cyclenodes = Primitive.detintersection(revpath, toconsider)
        if (!cyclenodes.isEmpty) {
          val cyclicnodes = Primitive.detintersection(nodes, cyclenodes)
          val carcyclenodes = if (cyclicnodes.isEmpty) cyclenodes.head else cyclicnodes.head
          // Example: revpath [c, b, a] and current node d with successor b give pos 2 and the
          // cycle [b, c, d, b], whose first and last nodes are equal.
          val pos = revpath.indexOf(carcyclenodes) + 1
          ((carcyclenodes :: carnodes :: revpath.take(pos)).reverse, false)
        }
        else {
          val res = graph_detect_cycle_h(carnodes :: revpath, toconsider, graph, acyclicnodes)
          if (res._2)
            // Nodes proven acyclic below this one are dropped from the remaining siblings instead
            // of being searched again.
            graph_detect_cycle_h(revpath, Primitive.detdifference(nodes.tail, res._1), graph, carnodes :: res._1)
          else return res
        }
      }
      else graph_detect_cycle_h(revpath, nodes.tail, graph, carnodes :: acyclicnodes)
    }

  /**
   * Finds cyclic paths in a graph. This function is declared to fail,
   * when there is no cycle. Otherwise, a list of nodes n[i] such that
   * {@code (n[i],n[i+1]) in g and (n[k],n[0]) in g is returned.}
   * @param g the graph
   * @return A list of nodes forming a cycle
   * @see graph_has_cycle
   */
  def graph_detect_cycle[A](g : List[(A, List[A])]) : List[A] = {
    val res = graph_detect_cycle_h(List(), graph_get_nodes(g), g, List())
    if (res._2)
      fail
    res._1
  }

  /**
   * Determines wether a graph has a cycle.
   * @param g the graph
   * @return true if a cycle has been found, false otherwise
   * @see graph_detect_cycle
   */
  def graph_has_cycle[A](g : List[(A, List[A])]) : Boolean =
    orl({graph_detect_cycle(g); true},
      false)

  // assigns each node a level one above the highest level of its successors;
  // nodes whose successors are not all marked yet are moved to the end of todo
  @tailrec
  def graph_hier_h[A](c : Int, todo : List[(A, List[A])], done : List[(Int, A, List[A])], marked : List[A]) : List[(Int, A, List[A])] =
    if (todo.isEmpty) done
    else if (0 == c)
      // c counts the rotations left without progress. At zero, every remaining node waits on an
      // unmarked successor, so a cycle or a successor without its own entry stops the computation
      // here.
      throw new Usererror(List(lformat("graph-hier-h: Unable to continue ~%~A~%~A~%~A~%~A", c, todo, done, marked)))
    else if (!Primitive.detdifference(todo.head._2, marked).isEmpty)
      graph_hier_h(c - 1, todo.tail :+ todo.head, done, marked)
    else {
      val tr = todo.head
      val used = tr._2
      val ls = Primitive.mapremove((x : (Int, A, List[A])) =>
        if (used.contains(x._2)) x._1
        else fail, done)
      // A node's level is one above its highest successor; leaves start at level 1 in
      // graph_hier_down.
      val m = 1 + Primitive.maxlist(ls)
      // Progress was made, so every remaining entry gets one more full pass.
      val i = todo.length - 1
      val rest = todo.tail
      graph_hier_h(i, rest, (m, tr._1, used) :: done, tr._1 :: marked)
    }

  def graph_hier_down[A](gra : List[(A, List[A])]) : List[List[A]] = {
    val gra1 = ListFct.PartitionMap((x : (A, List[A])) =>
      if (x._2.isEmpty) Some((1, x._1, x._2))
      else None, gra)
    val res = graph_hier_h(gra1._2.length, gra1._2, gra1._1, gra1._1.map(x => x._2))
    // Highest level first, so the result runs from the top of the hierarchy down to the leaves.
    val res1 = res.sortWith((x, y) => x._1 > y._1)
    val res2 = ListFct.bagify((x : (Int, A, List[A]), y : (Int, A, List[A])) => x._1 == y._1, res1)
    res2.map(x => x.map(y => y._2))
  }

  /**
   * The reverse function of {@code graph_hier_down}.
   *
   * @param gra a graph
   * @return a list of lists of nodes of {@code g} (considering each sublist
   *         being nodes of a level of the original graph).
   *         The first list are the leaves of the given graph,
   *         the second the nodes having the first level of the original graph.
   */
  def graph_hier_up[A](gra : List[(A, List[A])]) : List[List[A]] = {
    // Reverses every edge: each node's list becomes the nodes that list it as a successor.
    val rev_gra = gra.map(x =>
      (x._1, Primitive.mapremove((u : (A, List[A])) =>
        if (u._2.contains(x._1)) u._1
        else fail, gra)))
    graph_hier_down(rev_gra).reverse
  }
}
