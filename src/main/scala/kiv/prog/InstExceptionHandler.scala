/*
 * Instantiating a handler instantiates its program and wraps the result in the same handler kind.
 */
package kiv.prog

import kiv.expr.{Expr, TyOv, Type, Xov}

trait InstExceptionHandler { self: ExceptionHandler =>
  /**
   * The handler with its program instantiated (see InstProg).
   */
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): ExceptionHandler = {
    val sprog = self.prog.tlinst(vs, subst, tysubst, selp)
    // An unchanged program (eq) returns the handler itself.
    if (sprog eq self.prog) self
    else self match {
      case OpHandler(op, _) => OpHandler(op, sprog)
      case DefaultHandler(_) => DefaultHandler(sprog)
    }
  }
}
