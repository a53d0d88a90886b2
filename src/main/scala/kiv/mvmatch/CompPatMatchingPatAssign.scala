/*
 * Compiles an assignment pattern into a matching function, choosing the case by the pattern's
 * shape. Each case accepts only an Assign of the matching kind and calls fail for any other kind.
 */
package kiv.mvmatch

import kiv.prog.Assign
import kiv.util.Basicfuns._

trait CompPatMatchingPatAssign {this:PatAssign =>

  def comp_patmatch : (Assign, Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case PatAsg(patvar, patterm) =>
        val cmatchmv_f1 = patvar.comp_patmatch_var
        val cmatchmv_f2 = patterm.comp_patmatch
        (cobj, matcher) =>
          // The variable is matched first, and its resulting matcher is passed into matching the
          // right-hand term. The term match therefore sees any bindings the variable made.
          if (cobj.asgp) cmatchmv_f2(cobj.term,cmatchmv_f1(cobj.vari,matcher))
          else fail
      case PatCasg(patvar, patchooseterm) =>
        val cmatchmv_f1 = patvar.comp_patmatch_var
        val cmatchmv_f2 = patchooseterm.comp_patmatch
        (cobj, matcher) =>
          // Same order as plain assignment, but the object must satisfy casgp and its chooseterm
          // is matched.
          if (cobj.casgp) cmatchmv_f2(cobj.chooseterm,cmatchmv_f1(cobj.vari,matcher))
          else fail
      case PatRasg(patvar) =>
        val cmatchmv_f = patvar.comp_patmatch_var
        (cobj, matcher) =>
          // This pattern has only a variable, so only objects satisfying rasgp are accepted.
          if (cobj.rasgp) cmatchmv_f(cobj.vari,matcher)
          else fail
    }
  }

}
