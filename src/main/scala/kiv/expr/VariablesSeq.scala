/*
 * Gathers terms from all antecedent and succedent formulas, removing duplicates.
 */
package kiv.expr

import kiv.proof.Seq
import kiv.util._
import Primitive._

trait VariablesSeq {this:Seq =>

  def terms_of_seq (elimrulep:Boolean, elimheup:Boolean) = FlatMap((x:Expr) => x.terms_of_expr(elimrulep,elimheup), ant:::suc).distinct

}
