/*
 * Abstract parse node for a program joining two subprograms, turned into a program or a pattern
 * program by the two constructor functions that subclasses supply.
 */
package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch._

abstract class BinaryPreProg extends PreProg {  
   val prog1 : PrePExpr
   val prog2 : PrePExpr
   val progToken : Option[StringAndLocation]
   def prog_constr : (PExpr,PExpr)=>Prog
   def patprog_constr : (PatPExpr,PatPExpr)=>PatProg
   /**
    * Lists run left subprogram, token, right subprogram, and an absent token adds nothing.
    */
   override def locations = prog1.locations ::: progToken.map(_.loc).toList ::: prog2.locations
   def progTokens: List[StringAndLocation] = prog1.progTokens ::: progToken.toList ::: prog2.progTokens
   def labelTokens: List[PreLabelToken] = prog1.labelTokens ::: prog2.labelTokens
}
