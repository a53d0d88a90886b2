package kiv.prog

import kiv.expr.{PExpr, Xov}

/**
 * Constructor functions for procedure declarations and formal parameter lists.
 */
object ProcPdlConstrs {
  def mkprocdecl(proc : Proc, fpl : Fpl, prog : PExpr) : Procdecl = Procdecl(proc, fpl, prog)
  def mkfpl(valueparams : List[Xov], varparams : List[Xov], outparams : List[Xov]) : Fpl = Fpl(valueparams, varparams, outparams)
}
