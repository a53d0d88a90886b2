/*
 * Defines patterns of proof trees. A leaf is a sequent pattern. Each inner node holds a conclusion
 * pattern, its subtrees, a comment and a cached premise count, and is checked in one of three
 * ways: valid by construction, by a test, or by a validation tree. Premises are numbered from 1,
 * left to right, over the leaves. `prem` finds a premise by moving along the subtrees and
 * subtracting each subtree's `premno`. `infer` matches the chosen premises against the conclusions
 * of concrete trees, applies the resulting substitution to this pattern, and then combines the
 * trees into it.
 */
package kiv.mvmatch

import kiv.proof._
import kiv.util._
import kiv.printer.{Prepenv, Prepobj}
import kiv.gui.{PaintTree, PTTree}
import Mv._

/* Macros/rules */
sealed abstract class PatTree extends KivType with PTTree with ApplyPatMatchPatTree with CompApplyPatMatchPatTree {
  /**
   * These accessors throw Typeerror unless a subclass overrides them as fields. For example,
   * `patant` and `patsuc` exist only on PatSeq.
   */
  def patant:PatFl = throw Typeerror(List(simpleClassName + ".patant undefined"))
  def patsuc:PatFl = throw Typeerror(List(simpleClassName + ".patsuc undefined"))
  def patvalttree:PatTree = throw Typeerror(List(simpleClassName + ".patvalttree undefined"))
  def patvalbtree:(Seq,List[Seq]) => Boolean = throw Typeerror(List(simpleClassName + ".patvalbtree undefined"))

  def seqp = false
  def subtr:List[PatTree] = throw Typeerror(List(simpleClassName + ".subtr undefined"))
  def comment:Comment = throw
      Typeerror(List(simpleClassName + ".comment undefined"))

  /**
   * Only a PatTtree has a validation tree; every other kind of node gives null here.
   */
  def valtree:PatTree =
    this match {
      case PatTtree(_, _, _, _, _) => patvalttree
      case _ => null
    }

  override def concl:PatSeq

  override def prep(container:Any,pos:Int,pe:Prepenv) : Prepobj =
    { PaintTree.pptree_no_options(this,0," A Tree ",Nil,false,false,0,false,true,false);
      pe.prep_rawstring("**A TREE **",pos) }

  /**
   * A leaf is its own only premise, so `no` must be 1. An inner node passes the search on to its
   * subtrees.
   */
  def prem_pattree(no:Int):PatSeq =
    this match{
      case x:PatSeq => x
      case _ => PatTree.prem_pattreelist(subtr,no)
    }

  def prem(no:Int):PatSeq =
    if(0 < no && premno >= no) prem_pattree(no) else throw Typeerror(List("prem: too few premises"))

  /**
   * Collects the leaves in the same left-to-right order that `prem` uses for numbering.
   */
  def prems:List[PatSeq] = if (seqp) List(this.asInstanceOf[PatSeq]) else Primitive.FlatMap((t: PatTree) => t.prems, subtr)

  def infer(nos: List[Int], trees: List[Tree]): Tree = {
    if (nos.length == trees.length && nos.forall(no => no > 0 && premno >= no)) {
      val prems_of_nos = nos map prem
      val trconcls = trees map (_.concl)
      // A single substitution is carried through all the pairs, so a metavariable shared by two
      // premises must match the same value in both trees.
      val subst = PatMatching.patmatch_list(prems_of_nos, trconcls, newMVMatch, _.patmatch(_,_))
      val instrule = apply_patmatch_tree(subst)
      instrule.dcombine_trees(trees, nos, 1)
    }
    else throw Typeerror(List("infer: not enough premises"))
  }

  /**
   * Keeps only the conclusion and the flattened premises as leaves, and marks the result valid by
   * construction.
   */
  def make_macro_plus(com:Comment):PatTree = PatTree.mkpatvtree(concl, prems, com)

  /**
   * Like make_macro_plus, but keeps this tree as the validation tree. mkpatttree accepts it
   * because the conclusions and premises agree.
   */
  def make_macro(com:Comment):PatTree = PatTree.mkpatttree(concl, prems, this, com)
}

object PatTree
{
  /**
   * Example: the subtrees have premno 2 and 3, and no is 4. Since 4 > 2, the search moves on to
   * the second subtree with no 2. If no is larger than the total, `head` throws on the empty list.
   */
  @scala.annotation.tailrec
  def prem_pattreelist(treelist:List[PatTree],no:Int):PatSeq =
    {
      val carno = treelist.head.premno
      if(no <= carno) treelist.head.prem_pattree(no)
      else prem_pattreelist(treelist.tail,no - carno) }

  def mkpatvtree(concl:PatSeq, subtr:List[PatTree], comment: Comment): PatTree =
    // `premno` is the sum of the subtrees' counts, so a node with no subtrees has 0 premises.
    PatVtree(concl, subtr, comment,(subtr map (_.premno)).sum)

  def mkpatbtree(concl:PatSeq, subtr:List[PatTree], valbtree:(Seq,List[Seq]) => Boolean, comment:Comment): PatTree =
    PatBtree(concl, subtr, valbtree, comment,(subtr map (_.premno)).sum)

   // The validation tree must have the same conclusion, and each of its premises must be the
   // conclusion of some subtree.
   def mkpatttree(cncl:PatSeq, subtr:List[PatTree], valttree:PatTree, comment:Comment): PatTree =
     { if((cncl != valttree.concl) ||
          !(valttree.prems forall {prem => (subtr map (_.concl)) contains prem}))
       throw Typeerror(List("validation tree does not fit in mkttree."))
       ;
       PatTtree(cncl, subtr, valttree, comment,(subtr map (_.premno)).sum) }

}

/* A sequent pattern: the patterns of the antecedent and of the succedent. As a tree it is a leaf. */
case class PatSeq(override val patant:PatFl, override val patsuc:PatFl) extends PatTree with SeqOrPatSeq
  with ApplyPatMatchPatSeq with CompPatMatchingPatSeq with kiv.signature.CurrentsigPatSeq with Pat[Seq] {
  override def concl:PatSeq = this
  override def seqp = true
  override def subtr:List[PatTree] = Nil
  def premno:Int = 1
  // printed as the sequent it matches, not painted as a tree
  override def prep(container:Any,pos:Int,pe:Prepenv) : Prepobj = pe(pos, this)

  /**
   * Both substitution functions are compiled once, and the returned closure reuses them for every
   * match.
   */
  def comp_apply_patmatch:MVMatch => Seq = {
    val subst_f1 = patant.comp_apply_patmatch
    val subst_f2 = patsuc.comp_apply_patmatch
    (mat:MVMatch) => TreeConstrs.mkseq(subst_f1(mat), subst_f2(mat))
  }

  def patmatch(obj:Seq, matcher:MVMatch):MVMatch = comp_patmatch(obj, matcher)
}

/* The pattern of a tree that is valid by construction. */
case class PatVtree(override val concl:PatSeq, override val subtr:List[PatTree], override val comment:Comment,
                    premno:Int) extends PatTree

/* The pattern of a tree validated by a test on its conclusion and premises. */
case class PatBtree(override val concl:PatSeq, override val subtr:List[PatTree],
                    override val patvalbtree:(Seq,List[Seq]) => Boolean, override val comment:Comment,
                    premno:Int) extends PatTree

/* The pattern of a tree validated by a validation tree. */
case class PatTtree(override val concl:PatSeq, override val subtr:List[PatTree], override val patvalttree:PatTree,
                    override val comment:Comment, premno:Int) extends PatTree
