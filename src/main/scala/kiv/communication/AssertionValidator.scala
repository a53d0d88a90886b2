/*
 * Turns user text into an assertion. The string is parsed against defvars and csig. It must have
 * boolean type and pass assertionp, or an exception is thrown. stringify pretty-prints the
 * expression back to text.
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

class AssertionValidator(val defvars: List[Xov], val csig: Currentsig) extends SimpleInputValidator[Expr] {
 override def validate(str : String) : (Expr, String) = {
  val phi = parse_expr(str, defvars, csig)
  val ty = phi.typ
  if (ty != bool_type) throw new Exception("the expression is not a formula")
  if (!phi.assertionp) throw new Exception("the expression is not a valid assertion")
  // An empty defvars skips this check. Otherwise free variables outside defvars give a warning
  // listing them, not an error, and the formula is still returned.
  if (!defvars.isEmpty && !orl(subsetp_eq(phi.free, defvars), false))
                                                       (phi, lformat("Warning: Variables ~A are not free in the sequent.",
                                                                Primitive.detdifference_eq(phi.free, defvars)))
  else (phi, "")
 }
 override def stringify(e: Expr) : String = xpp(e)
}
