/*
 * Helpers for collecting variables. Exception specifications and lists of expressions pass one
 * accumulator list through each member's vrs.
 */
package kiv.expr

import kiv.util.Primitive._
import kiv.util.Destrfuns._

object Vars {

  /**
   * Both specification kinds add only their formula's variables. The other field of
   * OpExceptionSpecification is not used.
   */
  def exceptions_vrs(vars1: List[Xov], exceptions: List[ExceptionSpecification]): List[Xov] =
    exceptions.foldLeft(vars1)( (vars, specification) => {
      specification match {
        case OpExceptionSpecification(_, fma) => fma.vrs(vars)
        case DefaultExceptionSpecification(fma) => fma.vrs(vars)
      }
    })

  def vars_pexprlist(tli: List[PExpr]): List[Xov] =
    nreverse(adjoinmap((x: PExpr, l: List[Xov]) => x.vrs(l), tli, List()))
    
  def vars_exprlist(tli : List[Expr]) : List[Xov] =
    nreverse(adjoinmap((x : Expr, l : List[Xov]) => x.vrs(l), tli, List()))

} //Vars
