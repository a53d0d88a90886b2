/*
 * Represents a program's exception handlers in two forms: one bound to a specific operator and a
 * default fallback with no operator. Both take their type from their handler program, and printing
 * is handed to the print environment.
 */
package kiv.prog

import kiv.dataasm.refinement.{LinearizeExceptionHandler, DeterminizeExceptionHandler}
import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.CurrentsigExceptionHandler
import kiv.util._


abstract class ExceptionHandler
extends KivType with ACImatchExceptionHandler with CurrentsigExceptionHandler with AllvarsExceptionHandler
with AcmatchExceptionHandler with RemnumexprExceptionHandler with CallstoChooseExceptionHandler
with InstExceptionHandler with SubstReplExceptionHandler with EqualmodAssertionsExceptionHandler
with DeterminizeExceptionHandler with LinearizeExceptionHandler {
  /* op = operator handled by an OpHandler
  */
  def prog:PExpr
  def op:Op
  /**
   * True only for OpHandler instances; check it before calling op.
   */
  def ophandlerp:Boolean = this.isInstanceOf[OpHandler]
  override def prep (container:Any,pos:Int,pe:Prepenv): Prepobj = pe.prep_handler (container,pos,this)
  def typ:Type
}
case class OpHandler(op:Op, prog:PExpr) extends ExceptionHandler { def typ = prog.typ }
case class DefaultHandler(prog:PExpr) extends ExceptionHandler { 
  def typ = prog.typ 
  /**
   * A default handler has no operator, so asking for one raises a Typeerror.
   */
  def op:Op = throw Typeerror("DefaultHandler.op undefined")
}
