package kiv.expr

import kiv.prog.MatchCase
import ACIStream._

trait ACImatchMatchCase { this: MatchCase =>

  // match the pattern first, then the program of the case in the continuation
  def acimtch_matchcase(cobj: MatchCase, acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream =
    // The program is matched with the ACImatch that the pattern match produced, not the original
    // one.
    matchPat.acimtch_expr(cobj.matchPat, false, acimatch, 
			  (acimatchc: ACImatch) 
			      => prog.acimtch_pexpr(cobj.prog, false, acimatchc, cont))
    
}
