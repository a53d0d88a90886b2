/*
 * Strips ghost code from one variable declaration, giving Nil for a ghost-bound variable and
 * otherwise a one-element list, the same way assignments are handled.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.util.Primitive._
import kiv.util.Typeerror

trait rmghostVdecl {
  self : Vdecl =>

  /* Remove ghostcode with respect to xov ghostvars*/
  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]): List[Vdecl] = {
    if (ghostvars contains self.vari) Nil else
      // Declarations flagged rvardeclp are kept as they are, without inspecting a term.
      if (self.rvardeclp)
        List(self)
      else {
        // The bound term is rewritten and must then be ghost-free; the original declaration is
        // reused when the term object is unchanged.
        val ster = self.term.rmGhost(ghostvars, rmGhostProcTypes)
        if (disjoint_eq(ster.vars, ghostvars))
          List(if (self.term eq ster) self else Vardecl(self.vari, ster))
        else throw Typeerror(Prettyprint.xformat("rmGhost: Term ~A bound to ~A contains ghost variables ~{~A~^, ~}", self.term, self.vari, detintersection_eq(ster.vars, ghostvars)))
      }
  }
}
