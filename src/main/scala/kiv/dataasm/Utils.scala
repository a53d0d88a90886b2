package kiv.dataasm

import kiv.expr.{Expr, PExpr}
import kiv.dataasm.reductions.Reduced
import kiv.util.Usererror

object Utils {

  /** Whether prog runs as one step of the interleaving: a skip, an abort, an assignment or an
   *  atomic block, possibly under labels, annotations or non-branching ITL constructs (see
   *  Reduced.isSimpleAtomic); programs that this cannot take (parallel ones, returns) are not. */
  def isSinglestep(prog: PExpr): Boolean =
    try Reduced.isSimpleAtomic(prog) catch { case _: Usererror => false }

  /** Whether prog reads expr: expr occurs in one of the terms of prog. */
  def readsExpr(prog: PExpr, expr: Expr): Boolean =
    prog.terms_of_pexpr(false, false).exists(t => expr.subtermp(t))
}
