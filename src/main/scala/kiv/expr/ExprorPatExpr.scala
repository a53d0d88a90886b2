package kiv.expr

/**
 * What an expression and an expression pattern have in common: both have a type, so code that
 * takes either can read it.
 */
trait ExprorPatExpr {
  def typ : Type
}

/**
 * What a program expression and a program pattern have in common: a type, and whether it is a
 * variable (flexible or not) or an operation, with the symbol and priority of an operation.
 */
trait PExprorPatPExpr {
  self: kiv.util.KivType =>

  def typ : Type
  def opp : Boolean = false
  def xovp : Boolean = false
  def opsym : Symbol = throw kiv.util.Typeerror(List(simpleClassName + ".opsym undefined"))
  def prioint : Int = throw kiv.util.Typeerror(List(simpleClassName + ".prioint undefined"))
  /** a variable (or variable pattern) that may change over a trace */
  def flexiblep : Boolean = throw kiv.util.Typeerror(List(simpleClassName + ".flexiblep undefined"))
  /** the if-then-else operation */
  def iteopp : Boolean = false
  /** an operation with an outfix (bracket) symbol */
  def outfixopp : Boolean = opp && Outfixsym.outfixsymp(opsym)
}
