package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.signature.DefNewSig

/**
 * Variables for interval temporal logic.
 */
object ITL {

  /**
   * One new variable for each expression, of its type and flexibility flex, named after the
   * expression where it is a variable; the variables are pairwise distinct and distinct from pats
   * and forbs.
   */
  def new_vars_for_exprs(exprs: List[Expr], pats: List[Xov], forbs: List[Xov], flex: Boolean,
                         mk_current: Boolean): List[Xov] =
    exprs.foldLeft(List[Xov]())((news, e) => {
      val name = if (e.xovp) e.xovsym.name else ""
      news :+ DefNewSig.newxov(name, e.typ, flex, pats, news ::: forbs, mk_current, false)
    })
}
