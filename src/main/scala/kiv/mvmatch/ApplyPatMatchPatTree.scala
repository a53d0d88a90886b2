/*
 * Instantiates pattern proof trees under a metavariable match. apply_patmatch_tree rebuilds a tree
 * bottom-up: subtrees recurse, the conclusion sequent is instantiated, and the node is rebuilt
 * with mkttree, mkbtree or mkvtree according to its kind. apply_patmatch_butconcl works the same
 * way but puts a given sequent in place of the root's conclusion.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.proof._
import kiv.proof.TreeConstrs.{mkttree, mkbtree, mkvtree}

trait ApplyPatMatchPatTree {
  this: PatTree =>
  def apply_patmatch_tree(subst: MVMatch): Tree =
    this match {
      // A bare pattern sequent is a leaf, and the Seq it yields is returned as the tree.
      case seq: PatSeq =>
        seq.apply_patmatch(subst)
      // The value tree is instantiated recursively and the comment is copied; the last field is
      // ignored.
      case PatTtree(concl, subtr, patvalttree, comment, _) => {
        val ssubtr =    subtr.map(_.apply_patmatch_tree(subst))
        val svalttree = patvalttree.apply_patmatch_tree(subst)
        val sconcl =    concl.apply_patmatch(subst)    // TODO what if sconcl is an mv for a seq?
        mkttree(sconcl, ssubtr, svalttree, comment)
      }
      // patvalbtree is passed to mkbtree without instantiation, unlike the value tree of a Ttree.
      case PatBtree(concl, subtr, patvalbtree, comment, _) => {
        val ssubtr =  subtr.map(_.apply_patmatch_tree(subst))
        val sconcl =  concl.apply_patmatch(subst)
        mkbtree(sconcl, ssubtr, patvalbtree, comment)
      }
      case PatVtree(concl, subtr, comment, _) => {
        val ssubtr =  subtr.map(_.apply_patmatch_tree(subst))
        val sconcl =  concl.apply_patmatch(subst)
        mkvtree(sconcl, ssubtr, comment)
      }
    }

  /**
   * Only the root changes: co replaces the root conclusion, which is never instantiated. All
   * subtrees still go through apply_patmatch_tree, so their conclusions are instantiated from the
   * match. A bare PatSeq returns co itself.
   */
  def apply_patmatch_butconcl(subst: MVMatch, co: Seq): Tree =
    this match {
      case _: PatSeq =>
        co
      case PatTtree(_, subtr, patvalttree, comment, _) => {
        val ssubtr =    subtr.map(_.apply_patmatch_tree(subst))
        val svalttree = patvalttree.apply_patmatch_tree(subst)
        mkttree(co, ssubtr, svalttree, comment)
      }
      case PatBtree(_, subtr, patvalbtree, comment, _) => {
        val ssubtr =  subtr.map(_.apply_patmatch_tree(subst))
        mkbtree(co, ssubtr, patvalbtree, comment)
      }
      case PatVtree(_, subtr, comment, _) => {
        val ssubtr =  subtr.map(_.apply_patmatch_tree(subst))
        mkvtree(co, ssubtr, comment)
      }
    }
}
