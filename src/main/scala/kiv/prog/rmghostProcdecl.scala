/*
 * Builds the ghost-free version of a procedure declaration from its entry in the classification
 * map. Only GhostRemovableProc entries yield a new declaration, made from the reduced procedure,
 * the reduced parameters and the rewritten body.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.util.Typeerror


trait rmghostProcdecl {
  self : Procdecl =>

  /* Remove ghostcode with respect to xov ghostvars*/
  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]): Option[Procdecl] = {
    rmGhostProcTypes.get(self.proc) match {
      // Both pure kinds give None, so these declarations are left out of the result.
      case Some(PureGhostProc) | Some(PureNonGhostProc) => None
      case Some(GhostRemovableProc(reducedProc, _, reducedFpl)) => {
        val reducedProg = self.prog.rmGhost(ghostvars, rmGhostProcTypes)
        Some(Procdecl(reducedProc, reducedFpl , reducedProg))
      }
      case None => throw Typeerror(Prettyprint.xformat("rmghostProcdecl.rmGhost: Could not find a rmGhostProcType procedure for procedure ~A.", self.procsym))
    }
  }

}
