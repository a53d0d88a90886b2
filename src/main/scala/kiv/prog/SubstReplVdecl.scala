package kiv.prog

import kiv.expr.Xov

trait SubstReplVdecl { this: Vdecl =>
  /**
   * Renames the declared variable (see SubstReplXov); the initial term is left alone, since it
   * lies outside the scope of the declaration. A variable rename binds nothing, so trp plays no
   * part here.
   */
  def repl_vdeclvar(vl: List[Xov], nvl: List[Xov], trp: Boolean): Vdecl = {
    val nvari = vari.repl_xov(vl, nvl)
    if (nvari eq vari) this
    else this match {
      case Vardecl(_, term) => Vardecl(nvari, term)
      case _: Rvardecl => Rvardecl(nvari)
    }
  }
}
