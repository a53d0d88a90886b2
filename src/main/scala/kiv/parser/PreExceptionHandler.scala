/*
 * Base for parsed handlers, passing queries for variables, types, annotations, procedures and
 * tokens to the program body.
 */
package kiv.parser

import kiv.prog.Proc

abstract class PreExceptionHandler(val prog: PrePExpr) extends SourceLocation with ExtractPreExprs
{
  def getAllPreXov = prog.getAllPreXov
  def getAllPreTypes = prog.getAllPreTypes
  def getAllPreAnnotations = prog.getAllPreAnnotations
  def getAllPreProc(knownProcs: Map[String, Proc] = Map()) = prog.getAllPreProc(knownProcs)

  def labelTokens = prog.labelTokens
  def progTokens = prog.progTokens
}

case class PreOpHandler(op: PreOpOrOpmv, _prog: PrePExpr, val caseToken: StringAndLocation) extends PreExceptionHandler(_prog)
{
  /**
   * Case token location comes first, then the operator's, then the program's.
   */
  override def locations = caseToken.loc::op.locations:::prog.locations

  override def progTokens = super.progTokens :+ caseToken
  /**
   * Only a concrete operator counts as an expression; an operator meta-variable contributes none.
   */
  def getAllPreExprs = (op match {case op: PreOp => List(op); case _: PreOpmv => List()}):::prog.getAllPreExprs
}
