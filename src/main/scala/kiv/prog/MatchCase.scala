/*
 * Pairs a pattern expression with a program, and hands preparation for printing to the printer
 * environment.
 */
package kiv.prog
import kiv.util._
import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature._


case class MatchCase(matchPat:Expr, prog:PExpr) extends KivType 
         with AllvarsMatchCase with FreeMatchCaseOld with FreeMatchCase with ACImatchMatchCase
         with AcmatchMatchCase with VarsMatchCase with CurrentsigMatchCase with SubstReplMatchCase
         with RemnumexprMatchCase{
  override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_matchcase(container, pos, this)
  /**
   * The type and the optional return type both come from the program alone, and the pattern has no
   * effect on either.
   */
  def typ = prog.typ
  def optreturntype = prog.optreturntype
}
