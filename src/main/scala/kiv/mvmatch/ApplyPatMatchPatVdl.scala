/*
 * Instantiates a pattern declaration list into a List[Vdecl]. A whole-list Vdlmv takes its
 * instance, PatVdl1 instantiates each declaration, and PatVdl3 splices a list metavariable's
 * instance between two instantiated declaration lists.
 */
package kiv.mvmatch

import kiv.prog.Vdecl
import kiv.mvmatch.Mv.MVMatch
import kiv.util.Basicfuns.orl
import kiv.util.Typeerror

trait ApplyPatMatchPatVdl {
  this: PatVdl =>
  def apply_patmatch(subst: MVMatch): List[Vdecl] =
    this match {
      case v: Vdlmv =>
        orl(Mv.getMatchingVdl(subst, v),
          throw Typeerror(List("apply_patmatch: No instance for " + v.vdlmvsym.name)))

      case PatVdl1(patvdecllist1) =>
        patvdecllist1.map(_.apply_patmatch(subst))

      // Example: declaration lists [d1] and [d2] around a metavariable bound to [e, f] give [d1',
      // e, f, d2']. A missing instance throws Typeerror.
      case PatVdl3(patvdecllist1, vdlmv, patvdecllist2) => {
        val svdecllist1 =
          patvdecllist1.map(_.apply_patmatch(subst))
        val svdecllist2 =
          patvdecllist2.map(_.apply_patmatch(subst))
        val svdl =
          orl(Mv.getMatchingVdl(subst, vdlmv),
            throw Typeerror(List("apply_patmatch: No instance for " + vdlmv.vdlmvsym.name)))
        svdecllist1 ::: svdl ::: svdecllist2
      }
    }
}
