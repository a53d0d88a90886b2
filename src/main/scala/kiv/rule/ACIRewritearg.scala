/*
 * Holds the arguments of an ACI rewrite step: lemma name, sequent, instantiation, instantiated
 * left-hand side, optional rest, simplifier rules, rotation flag and paths. Setters return changed
 * copies, and ApplyLemmaarg.toRewritearg rebuilds one from an old argument's rewrite parts.
 */
package kiv.rule

import kiv.expr._
import kiv.instantiation.Instlist
import kiv.printer.Prepenv
import kiv.proof.Seq
import kiv.simplifier.Csimprule

case class ACIRewritearg(override val rewriteoptspecinst: Option[(String,String)],
                         override val rewritelemmaname: String,
                         override val rewriteseq: Seq,
                         override val rewriteinst: Instlist,
                         override val rewriteinstlhs: Expr,
                         override val rewriterestlhs: Option[Expr],
                         override val rewritesimps: List[Csimprule],
                         override val rewriterotatep: Boolean,
                         override val rewritepathsplus: (List[List[Int]],Boolean))
                         extends Rulearg {

  /* An ACIRewritearg can be converted into an ApplyLemmaarg, dropping the
   * rewrite-specific parts. */

  override def toApplyLemmaarg = ApplyLemmaarg(rewriteoptspecinst, rewritelemmaname, rewriteseq, rewriteinst, false)

  /**
   * Both flags are true, so any check of either one treats this as a rewrite argument.
   */
  override def acirewriteargp = true
  override def anyrewriteargp = true

  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_acirewritearg(container, pos, this)

  /**
   * Case-class copy leaves the receiver unchanged and carries every other field over.
   */
  override def setRewriteinst(il: Instlist): ACIRewritearg = this.copy(rewriteinst = il)
  override def setRewritepathsplus(pplus: (List[List[Int]],Boolean)): ACIRewritearg = this.copy(rewritepathsplus = pplus)
  /**
   * Always Some here, since all three parts are stored fields.
   */
  override def optinstlhsrestlhssimps: Option[(Expr, Option[Expr], List[Csimprule])] =
    Some((rewriteinstlhs, rewriterestlhs, rewritesimps))
}
