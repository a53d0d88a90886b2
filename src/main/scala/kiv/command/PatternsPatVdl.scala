package kiv.command

import kiv.expr.Xov
import kiv.mvmatch._

/** The declarations of a program pattern made schematic (see PatternsPatExpr). */
trait PatternsPatVdl {
  self: PatVdl =>

  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]): PatVdl = self match {
    case PatVdl1(decls) => PatVdl1(decls.map(_.mvtise_patspec(vars, mvs)))
    case PatVdl3(decls1, vdlmv, decls2) =>
      PatVdl3(decls1.map(_.mvtise_patspec(vars, mvs)), vdlmv, decls2.map(_.mvtise_patspec(vars, mvs)))
    case _ => self
  }
}
