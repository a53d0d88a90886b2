/*
 * Narrows the generic expression parser: the result must be a term, every variable must lie in
 * defvars, and its type must be accepted as generated.
 */
package kiv.communication

import kiv.expr.{Xov, Expr, Type}
import kiv.signature.Currentsig
import kiv.util.{Parsererror, Primitive}

class GenValidator(defvars: List[Xov], csig: Currentsig, gensorts: List[Type]) extends GenericParserValidator[Expr](defvars,csig) {
  override def validate(str : String) : (Expr, String) = {
  val (e1: Expr, warning1) = super.validate(str);
  if(!e1.termp)
    throw Parsererror("Your expression is no term");
  val extravars = Primitive.detdifference_eq(e1.vars, defvars);
  if(extravars.nonEmpty)
    throw Parsererror("Your term contains variables " + extravars +
                      " which are not free in the sequent");
  // Function types and type variables are rejected. Tuple types pass, and any other type must
  // match some entry of gensorts.
  if(e1.typ.funtypep || e1.typ.tyovp || (!e1.typ.tupletypep && !gensorts.exists(polysort => polysort.match_type(e1.typ).nonEmpty)))
    throw Parsererror("Type of term is not generated");
  (e1,warning1)
  }
}
