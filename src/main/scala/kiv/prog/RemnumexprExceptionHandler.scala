package kiv.prog

trait RemnumexprExceptionHandler { self: ExceptionHandler =>
  /**
   * The handler with the numeral expressions of its program removed (see RemnumexprProg).
   */
  def remnumexpr: ExceptionHandler = {
    val sprog = self.prog.remnumexpr
    if (sprog eq self.prog) self
    else self match {
      case OpHandler(op, _) => OpHandler(op, sprog)
      case DefaultHandler(_) => DefaultHandler(sprog)
    }
  }
}
