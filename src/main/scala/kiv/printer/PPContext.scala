package kiv.printer

import kiv.communication.ContextNode

/**
 * The context of one printout: while a Prepobj is printed, every Pcontext mark that is met
 * becomes a ContextNode with the start and length of its text and the path from the printed
 * object down to the marked part (the path the rules take, e.g. 0 0 i for the i-th antecedent
 * formula of a sequent). ctxttree is the root node once printing is done, null when the
 * context is not recorded.
 */
class PPContext(val enabled: Boolean) {
  var ctxttree: ContextNode = null

  // open marks, innermost first: start index, full path, finished children
  private var open: List[(Int, List[Int], List[ContextNode])] = Nil

  def begin(start: Int, relpath: List[Int]): Unit =
    if (enabled) {
      val parentpath = if (open.isEmpty) Nil else open.head._2
      open = (start, parentpath ::: relpath, Nil) :: open
    }

  def end(stop: Int): Unit =
    if (enabled && open.nonEmpty) {
      val (start, path, children) = open.head
      open = open.tail
      val node = new ContextNode(path, start, stop, children.reverse)
      open match {
        case (pstart, ppath, pchildren) :: rest => open = (pstart, ppath, node :: pchildren) :: rest
        case Nil => ctxttree = node
      }
    }

  /** Closes all open marks at stop (when printing was cut off there). */
  def endAll(stop: Int): Unit = while (open.nonEmpty) end(stop)
}

object PPContext {
  /**
   * The innermost context node around the character at index, with its path (Nil where no node
   * holds the index).
   */
  def ctree_path(ctx: ContextNode, index: Int): (ContextNode, List[Int]) =
    if (ctx == null) (null, Nil)
    else {
      val node = ctx.getContext(index)
      if (node == null) (null, Nil)
      else (node, node.path)
    }
}
