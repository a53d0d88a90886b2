package kiv.dataasm

import kiv.expr._
import kiv.expr.FormulaFct.{mk_t_f_conjunction, mk_t_f_imp}
import kiv.proof.Seq

/**
 * Proof obligations in predicate logic about the relations of rely-guarantee reasoning: a rely
 * or guarantee relates the state before a step (X) to the state after it (X').
 */
object PredLogicPOs {

  /** Replaces, bottom-up, the variables and primed variables for which f is defined in a
   *  predicate-logic formula; other kinds of expression are left as they are. */
  def mapvars(e: Expr, f: PartialFunction[Expr, Expr]): Expr = e match {
    case _ if f.isDefinedAt(e) => f(e)
    case Ap(fct, args) => Ap(mapvars(fct, f), args.map(mapvars(_, f)))
    case All(vl, fma) => All(vl, mapvars(fma, f))
    case Ex(vl, fma) => Ex(vl, mapvars(fma, f))
    case Lambda(vl, body) => Lambda(vl, mapvars(body, f))
    case _ => e
  }

  /** The formula one step later: X becomes X' and X' becomes X'' (flexible variables). */
  def primeExpr(e: Expr): Expr = mapvars(e, {
    case x: Xov if x.flexiblep => Prime(x)
    case Prime(x) => Dprime(x)
  })

  /** The formula one step earlier: X' becomes X and X'' becomes X'. */
  def unprimeExpr(e: Expr): Expr = mapvars(e, {
    case Prime(x) => x
    case Dprime(x) => Prime(x)
  })

  /** The step relation pred is reflexive in states where the invariants hold:
   *  invs ⊦ pred[X'/X]. */
  def predicateReflexivePO(pred: Expr, invs: List[Expr], specvars: List[Xov]): Seq = {
    val refl = mapvars(pred, { case Prime(x) => x })
    MakeStaticSeq.static_seq_specvars_step(Seq(Nil, List(mk_t_f_imp(mk_t_f_conjunction(invs), refl))), specvars)
  }

  /** The step relation pred is transitive in states where the invariants hold:
   *  invs ∧ pred(X, X') ∧ pred(X', X'') ⊦ pred(X, X''). */
  def predicateTransitivePO(pred: Expr, invs: List[Expr], specvars: List[Xov]): Seq = {
    val second = primeExpr(pred)
    val both = mapvars(pred, { case Prime(x) => Dprime(x) })
    val fma = mk_t_f_imp(mk_t_f_conjunction(invs ::: List(pred, second)), both)
    MakeStaticSeq.static_seq_specvars_step(Seq(Nil, List(fma)), specvars)
  }
}
