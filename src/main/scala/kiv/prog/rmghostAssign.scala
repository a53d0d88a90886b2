/*
 * Strips ghost code from a single assignment. It returns an empty list when the assignment is
 * itself ghost and a one-element list otherwise, so that parallel assignments can flatten the
 * results.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.util.Primitive._
import kiv.util.Typeerror

trait rmghostAssign {
  self : Assign =>

  /* Remove ghostcode with respect to xov ghostvars*/
  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]): List[Assign] = {
    // An assignment whose target is a ghost variable is dropped, whatever its right-hand side.
    if (ghostvars contains self.vari) Nil else
      self match {
        case Rasg(_) => List(self)
        // Choose terms are not rewritten; any ghost variable in them is an error.
        case Casg(_, ct) => {
          if (disjoint_eq(ct.vars, ghostvars))
            List(self)
          else throw Typeerror(Prettyprint.xformat("rmGhost: Chooseterm ~A assigned to ~A contains ghost variables ~{~A~^, ~}", self.term, self.vari, detintersection_eq(ct.vars, ghostvars)))
        }
        case Asg(_, ter) => {
          // The term is first rewritten with the same procedure map and must then be free of ghost
          // variables; when rewriting returned the same object, the original assignment is reused.
          val ster = self.term.rmGhost(ghostvars, rmGhostProcTypes)
          if (disjoint_eq(ster.vars, ghostvars))
            List(if (ter eq ster) self else Asg(self.vari, ster))
          else throw Typeerror(Prettyprint.xformat("rmGhost: Term ~A assigned to ~A contains ghost variables ~{~A~^, ~}", self.term, self.vari, detintersection_eq(ster.vars, ghostvars)))
        }
      }
  }
}
