/*
 * Rewrites every formula in a sequent's antecedent and succedent, keeping the sequent when both
 * lists come back identical.
 */
package kiv.expr

import kiv.proof.Seq
import kiv.util.Primitive

trait RemnumexprSeq { this: Seq =>

  def remnumexpr : Seq = {
    val sant = Primitive.smapcar((_: Expr).remnumexpr, ant)
    val ssuc = Primitive.smapcar((_: Expr).remnumexpr, suc)
    if((ant eq sant) && (suc eq ssuc)) this
    else{
      val seq1 = new Seq(sant,ssuc)
      // seq1 only feeds a message on standard error when the rebuilt sequent is == to the
      // original; a separate Seq is returned.
      if(seq1 == this) {System.err.println("Equal, not eq")}
      new Seq(sant,ssuc)
    }
  }

}
