/*
 * Groups the expressions pre, rely, guar, inv, run and post with a list of exception
 * specifications, which subclasses supply, and hands printing to the environment's
 * program-abstraction hook.
 */
package kiv.rule

import kiv.expr.{ExceptionSpecification, Expr}
import kiv.printer.{Prepenv, Prepobj}
import kiv.util.KivType

abstract class RgProgramAbstraction extends KivType {
  val pre : Expr
  val rely : Expr
  val guar : Expr
  val inv : Expr
  val run : Expr
  val post : Expr
  val exceptions : List[ExceptionSpecification]

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_rg_prog_abs(container, pos, this)
}
