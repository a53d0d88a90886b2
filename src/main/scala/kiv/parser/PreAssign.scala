package kiv.parser
import kiv.util._

/*
Assignments: an assignable pattern variable followed by
  "=" pexpr   (PreAsg)
  "<-"        (PreRasg)
  "?=" expr   (PreCasg)
*/

/* getAllPreExprs returns the expressions in the order in which they occur in
the source. */

sealed abstract class PreAssign extends KivType with SourceLocation with ExtractPreExprs{
  def labelTokens : List[PreLabelToken] = Nil
  def progTokens : List[StringAndLocation] = Nil
}
case class PreAsg(patvar : PreExpr, patterm : PrePExpr) extends PreAssign {
  override def locations : List[Location] = patvar.locations ++ patterm.locations
  /**
   * The variable comes first so the list keeps source order, as getAllPreExprs requires.
   */
  def getAllPreExprs : List[PreExpr] = patvar :: patterm.getAllPreExprs
}  
case class PreRasg(patvar: PreExpr, rasgLocation : Location) extends PreAssign { 
        /**
         * Nothing follows "<-", so the arrow's own location is appended after the variable's to
         * span the whole assignment.
         */
        override def locations : List[Location] = patvar.locations :+ rasgLocation 
        def getAllPreExprs : List[PreExpr] = List(patvar) 
   } 
case class PreCasg(patvar: PreExpr, patchooseterm: PreExpr) extends PreAssign {
  override def locations : List[Location] = patvar.locations ++ patchooseterm.locations 
  def getAllPreExprs : List[PreExpr] = List(patvar,patchooseterm)                                                                         
}
