/*
 * Compiles a variable-declaration pattern, choosing between a declaration with an initial term
 * (vardeclp) and one with only a variable (rvardeclp). A declaration of the other kind calls fail.
 */
package kiv.mvmatch

import kiv.prog.Vdecl
import kiv.util.Basicfuns._

trait CompPatMatchingPatVdecl {this:PatVdecl =>

  // &?(:obj,:?cobj-vardeclp, cmatchmv-f2(cobj->term,cmatchmv-f1(cobj->vari,matcher)),
//       &?(:obj,:?cobj-rvardeclp, cmatchmv-f(cobj->vari,matcher),
//          fail))
  def comp_patmatch : (Vdecl, Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case PatVardecl(patvar, patterm) =>
        val cmatchmv_f1 = patvar.comp_patmatch_var
        val cmatchmv_f2 = patterm.comp_patmatch
        (cobj,matcher) =>
          // The variable is matched before the term, so bindings from the variable reach the term
          // match.
          if (cobj.vardeclp) cmatchmv_f2(cobj.term,cmatchmv_f1(cobj.vari,matcher))
          else fail
      case PatRvardecl(patvar) =>
        val cmatchmv_f = patvar.comp_patmatch_var
        (cobj,matcher) =>
          // This pattern has no term, so it accepts only declarations for which rvardeclp holds.
          if (cobj.rvardeclp) cmatchmv_f(cobj.vari,matcher)
          else fail
    }
  }
}
