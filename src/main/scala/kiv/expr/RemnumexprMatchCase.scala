/*
 * Rewrites a match case's pattern and body program, keeping the original case when both come back
 * as identical objects.
 */
package kiv.expr

import kiv.prog.MatchCase

trait RemnumexprMatchCase { this: MatchCase =>

  def remnumexpr : MatchCase = {
    val smatchPat = matchPat.remnumexpr
    val sprog = prog.remnumexpr
    if((matchPat eq smatchPat) && (prog eq sprog)) this
    else MatchCase(smatchPat,sprog)
  }

}
