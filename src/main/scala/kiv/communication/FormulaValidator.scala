/*
 * Parses text into a boolean expression, and also requires DLexprp when dlonly is set. A wrong
 * type or a failed DLexprp check throws. Free variables outside a non-empty defvars only produce a
 * warning. stringify pretty-prints the expression.
 */
package kiv.communication

import kiv.expr.{Xov, Expr}
import kiv.parser.Parse.parse_expr
import kiv.signature.Currentsig
import kiv.printer.Prettyprint.{xpp, lformat}
import kiv.signature.GlobalSig.bool_type
import kiv.util.Basicfuns.orl
import kiv.util.Primitive
import Primitive.subsetp_eq

class FormulaValidator(val defvars: List[Xov], val csig: Currentsig, dlonly: Boolean) extends SimpleInputValidator[Expr] {
 override def validate(str : String) : (Expr, String) = {
  val phi = parse_expr(str, defvars, csig)
  val ty = phi.typ
  if (ty != bool_type) throw new Exception("the expression is not a formula")
  // The DLexprp test runs only when the constructor flag dlonly is true.
  if (dlonly && !phi.DLexprp) throw new Exception("the expression is not a predicate logic formula")
  if (!defvars.isEmpty && !orl(subsetp_eq(phi.free, defvars), false))
                                                       (phi, lformat("Warning: Variables ~A are not free in the sequent.",
                                                                Primitive.detdifference_eq(phi.free, defvars)))
  else (phi, "")
 }

 override def stringify(e: Expr) : String = xpp(e)
}
