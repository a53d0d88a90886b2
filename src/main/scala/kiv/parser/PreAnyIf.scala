/*
 * Holds a parsed if-like program: a condition, a then branch, an optional else branch and their
 * keyword tokens. Subclasses supply the constructors that build the finished program or pattern.
 */
package kiv.parser

import kiv.prog.Prog
import kiv.expr.PExpr
import kiv.mvmatch.{PatPExpr, PatProg}

abstract class PreAnyIf extends PreProg {
  val bxp : PrePExpr
  val prog1 : PrePExpr
  val prog2 : Option[PrePExpr]
  val ifToken : StringAndLocation
  val thenToken : StringAndLocation
  val elseToken : Option[StringAndLocation]
  def labelTokens : List[PreLabelToken] = bxp.labelTokens ::: prog1.labelTokens ::: prog2.toList.flatMap(p => p.labelTokens)
  def progTokens : List[StringAndLocation] = List(ifToken, thenToken) ::: elseToken.toList ::: 
    bxp.progTokens ::: prog1.progTokens ::: prog2.toList.flatMap(p => p.progTokens)
  /**
   * Keyword locations come first, then those of the condition and the branches; an absent else
   * adds nothing.
   */
  override def locations = List(ifToken.loc, thenToken.loc) ::: elseToken.toList.map(x => x.loc) ::: 
    bxp.locations ::: prog1.locations ::: prog2.toList.flatMap(p => p.locations)
  def prog_constr : ((PExpr, PExpr, Option[PExpr]) => Prog)
  def patprog_constr : ((PatPExpr,PatPExpr, Option[PatPExpr]) => PatProg)
  }
