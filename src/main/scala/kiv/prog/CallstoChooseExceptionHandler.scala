package kiv.prog

import kiv.expr.Xov

trait CallstoChooseExceptionHandler { self: ExceptionHandler =>
  /**
   * Replaces the calls of the procedures in ps in the handler's program.
   */
  def calls_to_choose(ps: List[(Proc, Xov)]): ExceptionHandler = {
    val sprog = self.prog.calls_to_choose(ps)
    if (sprog eq self.prog) self
    else self match {
      case OpHandler(op, _) => OpHandler(op, sprog)
      case DefaultHandler(_) => DefaultHandler(sprog)
    }
  }
}
