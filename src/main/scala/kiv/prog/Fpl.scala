/*
 * Holds three lists of formal parameter variables, value, var and out, and derives their types,
 * their concatenation and the variables collected over them; printing is handed to the Prepenv.
 */
package kiv.prog

import kiv.util.Primitive.adjoinmap
import kiv.printer.{Prepobj, Prepenv}
import kiv.util.KivType
import kiv.expr._
import kiv.signature.CurrentsigFpl
import kiv.spec.ApplyMorphismFpl

case class Fpl(fvalueparams: List[Xov], fvarparams: List[Xov], foutparams: List[Xov])
    extends KivType with CurrentsigFpl with LegalpFpl with ApplyMorphismFpl {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_fpl(container, pos, this)

  def procargtypes = (fvalueparams.map(_.typ), fvarparams.map(_.typ), foutparams.map(_.typ))

  def allvrs(vars: List[Xov]): List[Xov] =
    // Nested calls run inside out: value params fold into vars first, then var params, then out
    // params.
    adjoinmap((x:Expr, y:List[Xov]) => x.allvrs(y), foutparams,
      adjoinmap((x:Expr, y:List[Xov]) => x.allvrs(y), fvarparams,
        adjoinmap((x:PExpr, y:List[Xov]) => x.allvrs(y), fvalueparams, vars)))

  def vrs(vars: List[Xov]): List[Xov] =
    adjoinmap((x:Expr, y:List[Xov]) => x.vrs(y), foutparams,
      adjoinmap((x:Expr, y:List[Xov]) => x.vrs(y), fvarparams,
        adjoinmap((x:PExpr, y:List[Xov]) => x.vrs(y), fvalueparams, vars)))

  /**
   * Computed once on first use, in value, var, out order.
   */
  lazy val allparams = fvalueparams:::fvarparams:::foutparams;
}
