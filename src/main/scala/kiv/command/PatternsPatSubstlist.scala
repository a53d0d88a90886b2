package kiv.command

import kiv.expr.Xov
import kiv.mvmatch._
import kiv.printer.Prettyprint

/** The substitution of a lemma argument in a pattern (see PatternsPatExpr), and how it prints. */
trait PatternsPatSubstlist {
  self: PatSubstlist =>

  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]): PatSubstlist =
    PatSubstlist(patsuvarlist.map(_.mvtise_patspec(vars, mvs)), patsutermlist.map(_.mvtise_patspec_term(vars, mvs)))

  /** " [x1 := t1, ...]", as it follows "with" in the printed pattern. */
  def fpatsubstlist: String =
    Prettyprint.xformat(" [~{~A~^, ~}]", patsuvarlist.zip(patsutermlist).map { case (v, t) => Prettyprint.xformat("~A := ~A", v, t) })
}
