package kiv.spec

import kiv.expr.{Expr, FormulaFct, Xov}
import kiv.expr.Exprfuns.mkeq
import kiv.printer.Prettyprint
import kiv.util.KivType

/**
 * A constraint of a definition scheme while axioms are turned into a definition: the parameters
 * params (one term per parameter variable still open) under the conditions conds; qvars are the
 * variables of the scheme to quantify, allvs all its variables.
 */
case class DefConstraint(qvars: List[Xov], allvs: List[Xov], params: List[Expr], conds: List[Expr]) extends KivType {
  /** The constraint as "(paramvars) = (params) if conds" for tracing. */
  def pprint(paramvars: List[Xov]): String =
    Prettyprint.lformat("(~{~A~^, ~}) = (~{~A~^, ~}) if ~{~A~^ ∧ ~} [~{~A~^, ~}]", paramvars, params, conds, qvars)

  /**
   * The case of the constraint as a conjunction: the parameter variables paramvars are its
   * parameters and its conditions hold.
   */
  def toFormula(paramvars: List[Xov]): Expr =
    FormulaFct.mk_t_f_conjunction(paramvars.zip(params).filterNot { case (v, t) => v == t }.map { case (v, t) => mkeq(v, t) } ::: conds)
}
