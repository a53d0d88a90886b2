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
 * variable or an operation, with the symbol and priority of an operation.
 */
trait PExprorPatPExpr {
  self: kiv.util.KivType =>

  def typ : Type
  def opp : Boolean = false
  def xovp : Boolean = false
  def opsym : Symbol = throw kiv.util.Typeerror(List(simpleClassName + ".opsym undefined"))
  def prioint : Int = throw kiv.util.Typeerror(List(simpleClassName + ".prioint undefined"))
  /** an operation with an outfix (bracket) symbol */
  def outfixopp : Boolean = opp && Outfixsym.outfixsymp(opsym)
}
