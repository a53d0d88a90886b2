package kiv.proof

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.util._
import kiv.signature._

/*
* The construction functions make some basic checks.
* In particular, they check that constructed sequents consist of formulas, and
* set the premno of a constructed tree to the sum of the premnos of its subtrees.
* One should always use the construction functions rather than creating these objects
* directly (which is also possible).
*
* */


object TreeConstrs{


  def mkseq(ant: List[Expr], suc: List[Expr]) : Seq =
    // Types are compared by reference (eq), not equality. Empty antecedent or succedent lists
    // pass.
    if (ant.forall(x=>x.typ eq GlobalSig.bool_type) && suc.forall(x=>x.typ eq GlobalSig.bool_type))
       new Seq(ant,suc)
    else
       throw Typeerror(List(Prettyprint.lformat("Not every element is a formula in ~%~A |- ~A",ant,suc), "dynamic type error in mkseq"))



  // valttree is the validation tree: its conclusion must be cncl and
  // each of its premises must be the conclusion of one of the subtrees
  def mkttree(cncl: Seq, subtr: List[Tree], valttree : Tree, comment : Comment) : Tree =
    if (cncl != valttree.concl_2) throw Typeerror(List("validation tree does not fit in mkttree."))
    else {
      val conclsubtr = subtr.map(_.concl_2)
      // Only checks that each premise occurs among the subtree conclusions. Order, multiplicity
      // and extra subtrees are not checked.
      if (! valttree.prems.forall(conclsubtr.contains(_))) throw Typeerror(List("validation tree does not fit in mkttree."))
      else new Ttree(cncl,subtr,valttree,comment,subtr.map(_.premno).sum)
    }

  def mkftree(concl: Seq, subtr: List[Tree], valftree: (Seq, List[Seq]) => Boolean, comment: Comment) : Tree =
    Btree(concl, subtr, valftree, comment, subtr.map(_.premno).sum)

  def mkbtree(concl: Seq, subtr: List[Tree], valbtree: (Seq, List[Seq]) => Boolean, comment: Comment) : Tree =
    // premno is the sum over subtrees, so subtrees with 1 and 2 premises give 3, and no subtrees
    // give 0.
    Btree(concl, subtr, valbtree, comment, subtr.map(_.premno).sum)

  def mkvtree(concl: Seq, subtr: List[Tree], comment: Comment) : Tree =
      Vtree(concl, subtr, comment, subtr.map(_.premno).sum)

}
