/*
 * Instantiates one pattern exception handler by instantiating its operation and handler program.
 * The handler kind is kept: an OpHandler or a DefaultHandler.
 */
package kiv.mvmatch

import kiv.prog.{OpHandler, DefaultHandler, ExceptionHandler}
import kiv.mvmatch.Mv.MVMatch

trait ApplyPatMatchPatExceptionHandler {
  this: PatExceptionHandler =>
  def apply_patmatch(subst: MVMatch): ExceptionHandler =
    this match {
      case PatOpHandler(op, prog) =>
        OpHandler(op.apply_patmatch(subst), prog.apply_patmatch(subst))
      case PatDefaultHandler(prog) =>
        DefaultHandler(prog.apply_patmatch(subst))
    }
}
