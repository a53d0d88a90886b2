/*
 * Gathers the variables of an Apl's parameter lists by threading one accumulator through value,
 * var and out parameters, in that order.
 */
package kiv.expr

import kiv.util._
import kiv.prog._

trait AllvarsApl  {
  self: Apl =>

  def allvrs(vars: List[Xov]): List[Xov] = {
    val tmp = Primitive.adjoinmap((t:PExpr, vl:List[Xov]) => t.allvrs(vl), this.avalueparams, vars)
    val tmp1 = Primitive.adjoinmap((t :Expr, vl:List[Xov]) => t.allvrs(vl), this.avarparams, tmp) 
    Primitive.adjoinmap((t :Expr, vl:List[Xov]) => t.allvrs(vl), this.aoutparams, tmp1)
  }

  /**
   * Cached on first use and built from an empty start list.
   */
  lazy val allvars : List[Xov] = Destrfuns.nreverse(allvrs(List[Xov]()))
}
