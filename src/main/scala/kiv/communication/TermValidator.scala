/*
 * Extends the generic expression parser by rejecting non-terms and any term with a variable
 * outside defvars. With an empty defvars, every variable is rejected. The parent's warning is
 * passed through.
 */
package kiv.communication

import kiv.expr.{Xov, Expr}
import kiv.signature.Currentsig
import kiv.util.{Parsererror, Primitive}

class TermValidator(defvars: List[Xov], csig: Currentsig) extends GenericParserValidator[Expr](defvars,csig) {
  override def validate(str : String) : (Expr, String) = {
  val (e1: Expr, warning1) = super.validate(str)
  if(!e1.termp)
    throw Parsererror("Your expression is no term");
  val extravars = Primitive.detdifference_eq(e1.vars, defvars);
  if(extravars.nonEmpty)
    throw Parsererror("Your term contains variables " + extravars +
                      " which are not free in the sequent");
  (e1,warning1)
  }
}
