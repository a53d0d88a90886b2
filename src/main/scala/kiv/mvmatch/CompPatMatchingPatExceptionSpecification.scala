/*
 * Compiles an exception-specification pattern, choosing by opexceptionp between an
 * operation-specific specification and a default one.
 */
package kiv.mvmatch

import kiv.expr.{OpExceptionSpecification, ExceptionSpecification}
import kiv.util.Basicfuns._

trait CompPatMatchingPatExceptionSpecification {this:PatExceptionSpecification =>

  def comp_patmatch : (ExceptionSpecification, Mv.MVMatch) => Mv.MVMatch = {
    this match {
      case PatOpExceptionSpecification(op, f) =>
        val cmatchmv_o = op.comp_patmatch
        val cmatchmv_f = f.comp_patmatch
        (cobj, matcher) =>
          // Unlike the handler case, the operation is matched first and the formula fma second.
          // The cast to OpExceptionSpecification happens only after opexceptionp holds.
          if (cobj.opexceptionp) cmatchmv_f(cobj.fma, cmatchmv_o(cobj.asInstanceOf[OpExceptionSpecification].op,matcher))
          else fail
      case PatDefaultExceptionSpecification(f) =>
        val cmatchmv_f = f.comp_patmatch
        (cobj, matcher) =>
          // A default pattern accepts only specifications for which opexceptionp is false.
          if (!cobj.opexceptionp) cmatchmv_f(cobj.fma, matcher)
          else fail
    }
  }
}
