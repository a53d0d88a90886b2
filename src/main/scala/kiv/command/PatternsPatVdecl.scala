/*
 * Rebuilds a pattern variable declaration through PatConstrs, applying mvtise_patspec to its
 * variable and, for PatVardecl, also its term.
 */
package kiv.command
import kiv.expr._
import kiv.mvmatch._

trait PatternsPatVdecl {
  self: PatVdecl =>
      def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]) : PatVdecl =
          self match {case pvd : PatVardecl=> PatConstrs.mkpatvardecl(pvd.patvar.mvtise_patspec(vars, mvs), pvd.patterm.mvtise_patspec(vars, mvs))
             case rpvd : PatRvardecl => PatConstrs.mkpatrvardecl(rpvd.patvar.mvtise_patspec(vars, mvs))}
}
