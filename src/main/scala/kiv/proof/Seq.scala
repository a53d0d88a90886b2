package kiv.proof

import kiv.expr.{AllvarsSeq, DefOpArgsSeq, EqualmodRenSeq, Expr, FormulaFctSeq, FreeSeq, FreeSeqOld, InstSeq, RemnumexprSeq, SubstRepl, TyOv, Type, TypeSubst, VariablesSeq, VarsSeq, Xov}
import kiv.instantiation.{FindInstsSeq, QuantinstSeq, SubstitutionsSeq}
import kiv.latex.LatexSequentSeq
import kiv.lemmabase.SimpElimFwCutSeq
import kiv.proofreuse.MakePolymorphicSeq
import kiv.rule.{ConstructorCutFctSeq, RewriteLemmaSeq}
import kiv.signature.{CurrentsigSeq, SignatureFctSeq}
import kiv.simplifier.{PLSimplifierSeq, SimplifierSeq}
import kiv.spec.{ApplyMappingSeq, ApplyMorphismSeq, MorphismFctSeq, SpecsFctSeq}
import kiv.tl.TlFctSeq
import kiv.util.Typeerror

/**
 * A sequent ant |- suc: the conjunction of the antecedent formulas implies the disjunction of the
 * succedent formulas. As a proof tree it is a leaf, a single open premise.
 * Build sequents with TreeConstrs.mkseq, which checks that both sides hold formulas.
 */
case class Seq(override val ant : List[Expr], override val suc : List[Expr]) extends Tree with SeqOrPatSeq
    with TreeFctSeq with FormulaFctSeq with FreeSeq with FreeSeqOld with VarsSeq with AllvarsSeq with VariablesSeq
    with InstSeq with RemnumexprSeq with DefOpArgsSeq
    with CurrentsigSeq with SignatureFctSeq
    with FindInstsSeq with QuantinstSeq with SubstitutionsSeq
    with ApplyMappingSeq with ApplyMorphismSeq with MorphismFctSeq with SpecsFctSeq
    with TlFctSeq with RewriteLemmaSeq with ConstructorCutFctSeq with SimpElimFwCutSeq
    with MakePolymorphicSeq with PLSimplifierSeq with SimplifierSeq with LatexSequentSeq with kiv.tl.HasStepsSeq
    with EqualmodRenSeq with kiv.util.ContextRewriteSeq {

  override def concl : Seq = this
  override def subtr : List[Tree] = Nil
  override def premno : Int = 1
  override def seqp : Boolean = true

  def setComment(com : Comment) : Tree = throw Typeerror(List("Seq.setComment undefined"))
  def setSubtr(trees : List[Tree]) : Tree = this

  /** Whether both sides are empty. */
  def emptyseqp : Boolean = ant.isEmpty && suc.isEmpty

  /** The sequent with fct applied to every formula. */
  def mapFmas(fct : Expr => Expr) : Seq = Seq(ant.map(fct), suc.map(fct))

  /** The sequent with the variables vars replaced by the terms at the same positions. */
  def subst_seq(vars : List[Xov], terms : List[Expr], trp : Boolean, substeqp : Boolean) : Seq =
    Seq(ant.map(_.subst(vars, terms, trp, substeqp)), suc.map(_.subst(vars, terms, trp, substeqp)))

  /** The sequent with the variables vars renamed to newvars. */
  def replace_seq(vars : List[Xov], newvars : List[Xov], trp : Boolean) : Seq =
    Seq(SubstRepl.replace_exprs(ant, vars, newvars, trp), SubstRepl.replace_exprs(suc, vars, newvars, trp))

  /**
   * Renames oldxovs to newxovs where they occur; the pairs of variables that are not in this
   * sequent are dropped first.
   */
  def repl_adjust(oldxovs : List[Xov], newxovs : List[Xov], trp : Boolean) : Seq = {
    val myvars = vars
    val pairs = oldxovs.zip(newxovs).filter(p => (p._1 ne p._2) && myvars.exists(_ eq p._1))
    if (pairs.isEmpty) this else replace_seq(pairs.map(_._1), pairs.map(_._2), trp)
  }

  /** The sequent with the type variables substituted as in tysub. */
  def typesubst(tysub : Map[TyOv, Type]) : Seq =
    if (tysub.isEmpty) this
    else Seq(TypeSubst.typesubst_exprlist(ant, tysub), TypeSubst.typesubst_exprlist(suc, tysub))
}

object Seq {
  /** The empty sequent, standing for no sequent at all. */
  val null_seq : Seq = Seq(Nil, Nil)
}
