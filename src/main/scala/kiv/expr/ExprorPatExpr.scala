package kiv.expr

/**
 * What an expression and an expression pattern have in common: both have a type, so code that
 * takes either can read it.
 */
trait ExprorPatExpr {
  def typ : Type
}

/**
 * What a program expression and a program pattern have in common: a type, and whether it is an
 * operation.
 */
trait PExprorPatPExpr {
  def typ : Type
  def opp : Boolean = false
}
