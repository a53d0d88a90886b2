package kiv.heuristic

import kiv.proof.{History, Tree, TreeFct}

trait PatternTree { self: Tree =>

  /**
   * How often each pattern entry was used in the tree: a step chosen by the pattern heuristic
   * ("use patterns", formerly "module specific") counts as the instance of its rule with its
   * argument; equal instances are counted together, in the order of their first step (preorder).
   */
  def patternscount: List[(PatternEntry, Int)] = {
    val entries = TreeFct.reducetree_h((hists: List[History], tree: Tree) =>
      if (tree.comment.cosicommentp()) tree.comment.comhist :: hists else hists, List(self), Nil)
      .reverse
      .filter(hist => hist.histheuname == "use patterns" || hist.histheuname == "module specific")
      .map(hist => PatternInstance(Nil, Nil, hist.histrulename, hist.histrulearg): PatternEntry)
    entries.distinct.map(entry => (entry, entries.count(_ == entry)))
  }
}
