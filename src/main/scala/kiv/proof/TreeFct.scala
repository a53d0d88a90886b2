/*
 * Walks and rebuilds proof trees held as lists of Tree, using an explicit worklist: the head tree
 * is handled and its subtrees are put in front of the rest, which gives a depth-first preorder.
 * Trees whose seqp holds are not expanded, but they still use up a number or a path where one is
 * counted. The premise helpers map a global premise number onto a tree list by subtracting each
 * tree's premno in turn. combine_treelist and dcombine_treelist split numbered replacement trees
 * the same way before calling each tree's combine_trees or dcombine_trees.
 */
package kiv.proof

import kiv.printer.Prettyprint.lformat
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns._
import kiv.util.Destrfuns._
import kiv.util.ListFct.add_counts
import kiv.util.Primitive._

object TreeFct {

  /**
   * Ignores both arguments and can only end through fail.
   */
  def val_rotate_fmas_tree[A, B](con : A, hyps : B) : Nothing = {
    fail
  }

  /********************************************************************************
  * The tree - transformation - optimization...                                   *
  *********************************************************************************/

  @scala.annotation.tailrec
  def reducetree_h[A](afun : (A, Tree) => A, tree_list : List[Tree], res : A) : A = {
    // Folds afun over every non-seqp tree in preorder, with res as the accumulator; a seqp tree's
    // subtrees are never visited.
    if(tree_list.isEmpty) res
    else if(tree_list.head.seqp)
      reducetree_h(afun, tree_list.tail, res)
    else
      reducetree_h(afun,tree_list.head.subtr ::: tree_list.tail, afun(res, tree_list.head))
  }

  /**
   * Not tail-recursive: each afun result is placed before the results of all later trees, so the
   * output follows preorder.
   */
  def collecttree_h[A](afun : (Tree, List[Int]) => List[A], tree_list : List[(Tree, List[Int])]) : List[A] = {
    if(tree_list.isEmpty) Nil
    else if(tree_list.head._1.seqp) collecttree_h(afun, tree_list.tail)
    else afun(tree_list.head._1, tree_list.head._2) :::
           collecttree_h(afun, add_counts(tree_list.head._1.subtr, tree_list.head._2) ::: tree_list.tail)
  }

  @scala.annotation.tailrec
  def findtree_h(afun : Tree => scala.Boolean, tree_list : List[Tree]) : Tree = {
    // Gives the first non-seqp tree in preorder that satisfies afun, and calls fail if none does.
    if(tree_list.isEmpty) fail
    else if(tree_list.head.seqp) findtree_h(afun, tree_list.tail)
    else if(afun(tree_list.head)) tree_list.head
    else findtree_h(afun,tree_list.head.subtr ::: tree_list.tail)
  }

  def findtree_plus_h[A](afun : (Tree, List[Int]) => A, tree_list : List[(Tree, List[Int])]) : A = {
    if(tree_list.isEmpty) fail
    else if(tree_list.head._1.seqp) findtree_plus_h(afun,tree_list.tail)
    else {
      val (tree, path) = (tree_list.head._1, tree_list.head._2)
      // Child paths extend the parent path by a 1-based index, so path List(2) with three subtrees
      // gives List(2,1), List(2,2) and List(2,3).
      val (sus,nos) = (tree.subtr, List.range(1, tree.subtr.length +1))
      val sups = for(x <- nos) yield path:::List(x)
      val ntrs = Map2((t:Tree,p:List[Int]) => (t,p), sus, sups)
      // The node's own afun result and the search over its subtrees and later trees are joined
      // with orl.
      orl(afun(tree, path), findtree_plus_h(afun, ntrs ::: tree_list.tail))
    }
  }

  def inc_paths(no : Int, path : Treepath , max : Int) : List[Treepath] = {
    // Builds max successive paths from path, for example no 1 and max 3 give inc_treepath(1),
    // inc_treepath(2) and inc_treepath(3).
    if(max == 0) Nil
    else path.inc_treepath(no) :: inc_paths(no+1,path,max-1)
  }

  @scala.annotation.tailrec
  def check_treepath_h(tree_list : List[Tree], pathlist : List[Treepath]) : Boolean = {
    // The tree list and the path list must stay aligned one to one, so a seqp tree still consumes
    // its path. Mismatches are only printed, and the single value returned is true.
    if(tree_list.isEmpty) true
    else if(tree_list.head.seqp)
      check_treepath_h(tree_list.tail,pathlist.tail)
    else {
      val (tree, path) = (tree_list.head, pathlist.head)
      val comm = tree.comment
      if(!comm.cosicommentp) println(lformat("Bad tree comment ~%~A~%at ~A",comm, path))
      else {
        val treepath = comm.cominfo.goaltreepath
        if(treepath != path) println(lformat("Bad treepath ~A at ~A",comm.cominfo.goaltreepath , path))
      }
      // Child paths are pushed in the same order as the children, which keeps both lists aligned.
      val (newtrees, newpaths) = (tree.subtr, inc_paths(1,path,tree.subtr.length))
      check_treepath_h(newtrees ::: tree_list.tail, newpaths ::: pathlist.tail)
    }
  }

  /**
   * Cuts ginfos into consecutive chunks of each tree's premno, for example premnos 2, 0, 1 and
   * infos a, b, c give [a,b], [] and [c].
   */
  def divide_goalinfos(tree_list : List[Tree], ginfos : List[Goalinfo]) : List[List[Goalinfo]] = {
    if(!tree_list.isEmpty) {
      val len = tree_list.head.premno
      if(len > ginfos.length)
        break("Warning: In divide-goalinfos more open goals than goalinfos!")
      val (infos,restinfos) =  ginfos.splitAt(len)
      infos :: divide_goalinfos(tree_list.tail,restinfos)
    } else if(ginfos.isEmpty) Nil
    else breakany("Warning: In divide-goalinfos empty tree-list but not empty goalinfos!")
  }

  /**
   * Pairs each tree with its own chunk, splitting the same way as divide_goalinfos.
   */
  def divide_subtreesandgoalinfos[A](tree_list : List[Tree], ginfos : List[A]) : List[(Tree,List[A])] = {
    if(!tree_list.isEmpty) {
      val len = tree_list.head.premno
      if(len > ginfos.length)
        break("Warning: In divide-goalinfos more open goals than goalinfos!")
      val (infos,restinfos) =  (ginfos.take(len), ginfos.drop(len))
      (tree_list.head, infos) :: divide_subtreesandgoalinfos(tree_list.tail,restinfos)
    } else if(ginfos.isEmpty) Nil
    else breakany("Warning: In divide-goalinfos empty tree-list but not empty goalinfos!")
  }


  @scala.annotation.tailrec
  def tree_select_h2(tree_list : List[Tree], pos : Int, no : Int) : Tree = {
    // pos is the preorder number of the head tree, a seqp tree counts as one node, and running out
    // of trees reports the illegal number.
    if(tree_list.isEmpty) breakany(lformat("Illegal number ~A in tree-select.",no))
    else if (pos == no) tree_list.head
    else if(tree_list.head.seqp)
      tree_select_h2(tree_list.tail, pos+1, no)
    else {
      val tree = tree_list.head
      // co is the number of the node after this subtree: with pos 5 and nodecount_plus 3, the
      // subtree holds 5 to 7, and a target of 9 skips it with the sibling numbered 8.
      val co = pos + tree.nodecount_plus
      if(no > co)
        tree_select_h2(tree_list.tail, co, no)
      else
        tree_select_h2(tree.subtr ::: tree_list.tail, pos+1, no)
    }
  }

  /**
   * Returns the premise number local to a subtree and that subtree's 1-based index. For premnos 2,
   * 0, 3 and prem_no 4, the result is (2, 3).
   */
  def next_subtr_to_prem(prem_no : Int, tree_list : List[Tree]) : (Int, Int) = {
    if(tree_list.isEmpty) fail
    else if(tree_list.head.premno < prem_no) {
      val (resl,resr) = next_subtr_to_prem(prem_no-tree_list.head.premno,tree_list.tail)
      (resl, 1+resr)
    }
    else (prem_no, 1)
  }

  /**
   * Adds csimprus in front of the rules of the first Concretesimprules entry and keeps every other
   * entry in order. If there is no such entry, a new one is added at the end.
   */
  def add_localsimprules(csimprus: List[Csimprule], pextras : List[Proofextra]) : List[Proofextra] = {
    if(pextras.isEmpty)
      List(Concretesimprules(csimprus))
    else if(pextras.head.concretesimprulesp)
      Concretesimprules(csimprus ::: pextras.head.theconcretesimprules) :: pextras.tail
    else pextras.head :: add_localsimprules(csimprus, pextras.tail)
  }

  @scala.annotation.tailrec
  def prem_treelist(treelist : List[Tree], no : Int) : Seq = {
    val carno = treelist.head.premno
    if(no <= carno) treelist.head.prem_tree(no)
    else prem_treelist(treelist.tail, no - carno)
  }

  def combine_treelist(treelist : List[Tree], trees : List[Tree], nos : List[Int], offset : Int) : List[Tree] = {
    if(treelist.isEmpty) Nil
    else {
      val cdroffset : Int = offset + treelist.head.premno
      val cdrtreelist : List[Tree] = treelist.tail
      val cartreelist : Tree = treelist.head
      val (cartreesandnos, cdrtreesandnos ) =
        // Replacement numbers below cdroffset go to the head tree. For example, offset 1 with
        // premnos 2 and 1 sends number 2 to the head and number 3 to the rest, with offset 3.
        Map2((x:Tree , y:Int) => (x,y), trees, nos).partition((xy : (Tree, Int)) => xy._2 < cdroffset)
      val cartrees : List[Tree] = fsts(cartreesandnos)
      val carnos : List[Int] = snds(cartreesandnos)
      val cdrtrees : List[Tree] = fsts(cdrtreesandnos)
      val cdrnos : List[Int] = snds(cdrtreesandnos)
      val cdrcombinedtreelist = if(!cdrnos.isEmpty) combine_treelist(cdrtreelist,cdrtrees,cdrnos,cdroffset) else cdrtreelist
      val carcombinedtreelist = if(!carnos.isEmpty) cartreelist.combine_trees(cartrees,carnos, offset) else cartreelist
      // Returns the original list object when neither part changed (reference equality), so
      // unchanged lists keep their structure shared.
      if(cdrcombinedtreelist.eq(cdrtreelist) && carcombinedtreelist.eq(cartreelist)) treelist else carcombinedtreelist::cdrcombinedtreelist
    }
  }

  def dcombine_treelist(treelist : List[Tree], trees : List[Tree], nos : List[Int], offset : Int) : List[Tree] = {
    if(treelist.isEmpty) Nil
    else {
      // Uses the same partition as combine_treelist but has no reference-equality shortcut, and it
      // rewrites the cells of treelist itself.
      val cdroffset : Int = offset + treelist.head.premno
      val cdrtreelist : List[Tree] = treelist.tail
      val cartreelist : Tree = treelist.head
      val (cartreesandnos, cdrtreesandnos ) =
        Map2((x:Tree , y:Int) => (x,y), trees, nos).partition((xy : (Tree, Int)) => xy._2 < cdroffset)
      val cartrees : List[Tree] = fsts(cartreesandnos)
      val carnos : List[Int] = snds(cartreesandnos)
      val cdrtrees : List[Tree] = fsts(cdrtreesandnos)
      val cdrnos : List[Int] = snds(cdrtreesandnos)
      val cdrcombinedtreelist = if(cdrnos.isEmpty) cdrtreelist else dcombine_treelist(cdrtreelist,cdrtrees,cdrnos,cdroffset)
      val carcombinedtreelist = if(carnos.isEmpty) cartreelist else cartreelist.dcombine_trees(cartrees,carnos, offset)
      // destructively overwrite head and tail of the given list
      setHead(treelist, carcombinedtreelist); setTail(treelist, cdrcombinedtreelist)
    }
  }
//End of object
}
