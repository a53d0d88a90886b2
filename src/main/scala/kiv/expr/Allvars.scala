/*
 * Collects the variables of expression lists and exception specifications by folding an
 * accumulator list through each item.
 */
package kiv.expr

import kiv.util._

object Allvars {
  def allvars_exprlist(tli : List[Expr]) : List[Xov] =
    tli.foldLeft(List[Xov]())((x, y) => Primitive.detunion_eq(x, y.allvars))

  def exceptions_allvrs(vars : List[Xov], exceptions : List[ExceptionSpecification]) : List[Xov] = {
    // Exception patterns are skipped; only each specification's formula is walked.
    exceptions.foldLeft(vars)((vl, es) => es match {
      case OpExceptionSpecification(excpats, fma) => fma.allvrs(vl)
      case DefaultExceptionSpecification(fma) => fma.allvrs(vl) }) }
}
