package kiv.prog

import kiv.expr.Xov

trait AllvarsExceptionHandler { self: ExceptionHandler =>
  /**
   * The variables of the handler's program added to vars (see AllvarsProg).
   */
  def allvrs(vars: List[Xov]): List[Xov] = self.prog.allvrs(vars)
}
