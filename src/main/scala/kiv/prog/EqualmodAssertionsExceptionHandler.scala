package kiv.prog

trait EqualmodAssertionsExceptionHandler { self: ExceptionHandler =>
  /**
   * Handlers of the same operation (or both default) whose programs are equal modulo assertions.
   */
  def equal_mod_assertions(handler2: ExceptionHandler): Boolean = (self, handler2) match {
    case (OpHandler(op1, p1), OpHandler(op2, p2)) => op1 == op2 && p1.equal_mod_assertions(p2)
    case (DefaultHandler(p1), DefaultHandler(p2)) => p1.equal_mod_assertions(p2)
    case _ => false
  }
}
