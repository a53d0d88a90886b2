/*
 * Builds a program abstraction from a lemma sequent by applying one substitution to every part.
 * The antecedent formulas are substituted and joined into one conjunction for pre. The first
 * succedent formula supplies rely, guar, inv, post and exceptions.
 */
package kiv.rule

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, Expr, OpExceptionSpecification}
import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.instantiation.Substlist
import kiv.proof.Seq
import kiv.signature.GlobalSig

case class RgProgramAbstractionLemma(lemma : Seq, name : String, specinst : Option[(String, String)],
                                     subst : Substlist) extends RgProgramAbstraction {
  def subst(e : Expr) : Expr = e.subst(subst.suvarlist, subst.sutermlist, true, false)
  override val pre = mk_t_f_conjunction(lemma.ant.map(subst))
  /**
   * The lemma's first succedent must be a rely-guarantee formula; an empty succedent or any other formula kind
   * throws during construction.
   */
  val rely = subst(lemma.suc.head.rely)
  val guar = subst(lemma.suc.head.guar)
  val inv = subst(lemma.suc.head.inv)
  /**
   * run comes from the lemma only when rgdiap holds; otherwise it is the constant true.
   */
  val run : Expr = if (lemma.suc.head.rgdiap) subst(lemma.suc.head.run) else GlobalSig.true_op
  val post = subst(lemma.suc.head.fma)
  /**
   * Each specification is rebuilt with its formula substituted, and an op specification keeps its
   * op.
   */
  val exceptions : List[ExceptionSpecification] = lemma.suc.head.exceptions.map(_ match {
      case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op, subst(fma))
      case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(subst(fma))})

}
