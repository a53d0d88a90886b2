/*
 * Unifies this expression with another into a substitution that binds only variables in dom,
 * failing on clashing symbols or types or on a failed occurs check; the one-argument form lets
 * every variable of both sides be bound and gives None on failure.
 */
package kiv.instantiation

import kiv.expr._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.instantiation.Unify._

trait UnifyExpr { this: Expr =>

  def unify(expr2:Expr, dom:List[Xov]):List[(Xov, Expr)] = {
    def unify_h(e1:Expr, e2:Expr):List[(Xov, Expr)] = {
      e1 match {
        case _:InstOp =>
          if (e2.instopp) { if (e1==e2) Nil else fail }
          else if (e2.xovp && contains_eq(dom, e2.asInstanceOf[Xov])) List((e2.asInstanceOf[Xov], e1))
          else fail
        case ap1 @ Ap(fct, tl) => e2 match {
          case Ap(fct2, tl2) =>
            if (fct.typ eq fct2.typ)
              (fct::tl).zip(fct2::tl2).foldLeft[List[(Xov, Expr)]](Nil)({ case (su, ep) =>
                // Each argument pair is unified after applying the bindings found so far, so later
                // pairs see earlier bindings, and the new bindings are composed onto them.
                compose(unify_h(applysu(su, ep._1), applysu(su, ep._2)), su) })
            else { fail }
          case e2xov:Xov =>
            // The occurs check rejects binding a variable to a term that contains it, for example
            // x against f(x).
            if (!dom.contains(e2xov) || occurs(e2xov, ap1)) { fail }
            else { List((e2xov, e1)) }
          case _ => fail
        }
        case e1xov:Xov =>
          if (e1xov eq e2) { Nil }
          else if (dom.contains(e1xov)) {
            if (occurs(e1xov, e2)) { fail }
            else { List((e1xov,e2)) }
          }
          else if (e2.xovp && dom.contains(e2)) { List((e2.asInstanceOf[Xov],e1xov)) }
          else { fail }
        case _ => fail
      }
    }
    unify_h(this, expr2)
  }

  def unify(expr2:Expr) : Option[List[(Xov, Expr)]] = {
    val dom = detunion_eq(vars, expr2.vars)
    orl(Some(unify(expr2, dom)),
      /* then*/ None)
  }
}
