/*
 * Rebuilds a pattern assignment with mvtise_patspec applied to its parts, keeping the assignment
 * kind: plain, random and choose assignments each go through their own PatConstrs constructor.
 */
package kiv.command
import kiv.expr._
import kiv.mvmatch._

trait PatternsPatAssign {
      self: PatAssign =>
      def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]) : PatAssign =
          self match {case pasg: PatAsg => PatConstrs.mkpatasg(pasg.patvar.mvtise_patspec_term(vars, mvs), pasg.patterm.mvtise_patspec(vars, mvs))
             case prasg : PatRasg => PatConstrs.mkpatrasg(prasg.patvar.mvtise_patspec_term(vars, mvs))
             case pcasg: PatCasg => PatConstrs.mkpatcasg(pcasg.patvar.mvtise_patspec_term(vars, mvs), pcasg.patchooseterm.toPatExpr.mvtise_patspec_term(vars, mvs))
            }

}
