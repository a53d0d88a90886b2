/*
 * Compiles an assignment pattern into a function from a metavariable match to a concrete
 * assignment. The pattern's case picks whether an Asg, Rasg or Casg is built, and the variable and
 * term parts are compiled before any match is given.
 */
package kiv.mvmatch

import kiv.prog._
import kiv.util.Basicfuns

import Mv._

trait CompApplyPatMatchPatAssign { self:PatAssign =>
  def comp_apply_patmatch : MVMatch => Assign = {
    this match {
      case PatAsg(patvar,patterm) => {
        val subst_f1 = patvar.comp_apply_patmatch_var
        val subst_f2 = patterm.comp_apply_patmatch
        (subst:MVMatch) => {
          val svar = subst_f1(subst)
          val sterm = subst_f2(subst)
          // types are compared by reference
          if(svar.typ eq sterm.typ) Asg(svar,sterm) else Basicfuns.fail
        }
      }
      // Rasg has only a variable, so no type comparison is made.
      case PatRasg(patvar) => {
        val subst_f1 = patvar.comp_apply_patmatch_var
        (subst:MVMatch) => Rasg(subst_f1(subst))
      }
      case PatCasg(patvar,patchooseterm) => {
        val subst_f1 = patvar.comp_apply_patmatch_var
        val subst_f2 = patchooseterm.comp_apply_patmatch
        (subst:MVMatch) => {
          val svar = subst_f1(subst)
          val sterm = subst_f2(subst)
          // As in the PatAsg case, the instantiated variable and term must share the same type
          // reference, or Basicfuns.fail aborts before any Casg is built.
          if(svar.typ eq sterm.typ) Casg(svar,sterm) else Basicfuns.fail
        }
      }
    }
  }
}
