/*
 * Checks and variable collection over a sequent, each applying a per-formula test to both
 * antecedent and succedent.
 */
package kiv.tl

import kiv.proof._
import kiv.expr._

import kiv.util._

trait TlFctSeq {
  this: Seq =>

  def tl_progp = ant.exists(_.tlprogfmap) || suc.exists(_.tlprogfmap)

  def tl_dynp_seq =
    ant.exists(_.tl_dynp) || suc.exists(_.tl_dynp)

  def variables_unprimed_seq =
    Primitive.detunion_eq(Primitive.detunionmap_eq((phi: Expr) => phi.unprimedvars, ant),
      Primitive.detunionmap_eq((phi: Expr) => phi.unprimedvars, suc))

  /**
   * Unlike the exists-based tests above, these forall tests hold for an empty sequent.
   */
  def unprimedplseqp = ant.forall(_.unprimedplfmap) && suc.forall(_.unprimedplfmap)

  def dlseqp = ant.forall(_.DLexprp) && suc.forall(_.DLexprp)

}
