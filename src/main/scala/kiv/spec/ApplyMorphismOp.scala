/*
 * Operation renaming for Op. Plain lookups match oprenp entries by eq, while extended lookups also
 * accept extoprenp entries by == and may return several ops, each cast to Op.
 */
package kiv.spec

import kiv.expr.{NumOp, Op}
import kiv.util.Typeerror

trait ApplyMorphismOp {
    self: Op =>
  def apply_extmorphism_op(morphism: Morphism): List[Op] = {
    val optor = morphism.symrenlist.find(opren => (opren.oprenp || opren.extoprenp) && opren.op == self)
    if (optor.isEmpty) List(self)
    else if (optor.get.oprenp) List(optor.get.renop.asInstanceOf[Op])
    else optor.get.renoplist.map({ _.asInstanceOf[Op] })
  }

  /**
   * May return a NumOp that is not an Op when an operation is renamed to one;
   * ApplyMorphismSignature filters such results out.
   */
  def ap_morphism_op_numok(morphism: Morphism): NumOp = {
    val res = morphism.symrenlist.find(x => x.oprenp && (x.op eq self))
    if (res.isEmpty) self
    else res.get.renop
  }

  /**
   * Throws a Typeerror when the renaming target is not an operation.
   */
  def ap_morphism_op(morphism: Morphism): Op = {
    val optor = morphism.symrenlist.find(x => x.oprenp && (x.op eq self))
    if (optor.isEmpty) self
    else if (optor.get.renop.opp) optor.get.renop.asInstanceOf[Op]
    else throw Typeerror(List("ap_morphism_op renames to non-operation" + optor.get.renop))
  }
}
