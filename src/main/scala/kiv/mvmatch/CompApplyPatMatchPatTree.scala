/*
 * Compiles proof-tree patterns into instantiation functions. A sequent pattern delegates to its
 * own compiler. T-, B- and V-tree patterns compile their subtree list and conclusion once, and
 * each call rebuilds the tree through TreeConstrs with the stored comment. The second entry point
 * works the same way but takes a ready-made conclusion instead of instantiating one.
 */
package kiv.mvmatch

import kiv.proof._

import Mv._
import CompApplyPatmatch._

trait CompApplyPatMatchPatTree { self:PatTree =>

  def comp_apply_patmatch_tree : MVMatch => Tree = {
    this match {
      case o:PatSeq => o.comp_apply_patmatch
      // A Ttree pattern also carries a validation tree pattern, which is instantiated recursively
      // like a subtree.
      case PatTtree(patconcl,subtr,patvalttree,comment,_) => {
        val subst_f1 = comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree)
        val subst_f2 = patvalttree.comp_apply_patmatch_tree
        val subst_f3 = patconcl.comp_apply_patmatch
        (subst:MVMatch) => {
          val subtr1 = subst_f1(subst)
          val val1 = subst_f2(subst)
          val theconcl1 = subst_f3(subst)
          TreeConstrs.mkttree(theconcl1,subtr1,val1,comment)
        }
      }
      // The Btree's validation part goes to mkbtree as it stands, without instantiation.
      case PatBtree(patconcl,subtr,patvalbtree,comment,_) => {
        val subst_f1 = comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree)
        val subst_f2 = patconcl.comp_apply_patmatch
        (subst:MVMatch) => {
          val subtr1 = subst_f1(subst)
          val theconcl1 = subst_f2(subst)
          TreeConstrs.mkbtree(theconcl1,subtr1,patvalbtree,comment)
        }
      }
      case PatVtree(patconcl,subtr,comment,_) => {
        val subst_f1 = comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree)
        val subst_f2 = patconcl.comp_apply_patmatch
        (subst:MVMatch) => {
          val subtr1 = subst_f1(subst)
          val theconcl1 = subst_f2(subst)
          TreeConstrs.mkvtree(theconcl1,subtr1,comment)
        }
      }
    }
  }

  /**
   * The supplied sequent becomes the root conclusion, so the pattern's own conclusion is ignored.
   * Subtrees, and a Ttree's validation tree, are still instantiated from the match.
   */
  def comp_apply_patmatch_butconcl : (MVMatch,Seq) => Tree = {
    this match {
      // A bare sequent pattern yields the supplied sequent itself, ignoring the match.
      case _: PatSeq => (mat:MVMatch,co:Seq) => co
      case PatTtree(patconcl,subtr,patvalttree,comment,_) => {
        val subst_f1 = comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree)
        val subst_f2 = patvalttree.comp_apply_patmatch_tree
        (mat:MVMatch,co:Seq) => TreeConstrs.mkttree(co,subst_f1(mat),subst_f2(mat),comment)
      }
      case PatBtree(patconcl,subtr,patvalbtree,comment,_) => {
        val subst_f1 = comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree)
        (mat:MVMatch,co:Seq) => TreeConstrs.mkbtree(co,subst_f1(mat),patvalbtree,comment)
      }
      case PatVtree(patconcl,subtr,comment,_) => {
        val subst_f1 = comp_apply_patmatch_list[PatTree,Tree](subtr, _.comp_apply_patmatch_tree)
        (mat:MVMatch,co:Seq) => TreeConstrs.mkvtree(co,subst_f1(mat),comment)
      }
    }
  }
}
