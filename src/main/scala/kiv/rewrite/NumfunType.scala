package kiv.rewrite

import kiv.expr.{Expr, Type}

/**
 * The numeric function of a type: it decides an equation between two numerals of the type, which
 * are equal values exactly when they are the same numeral.
 */
trait NumfunType {
  this: Type =>

  def optnumfun: Option[List[Expr] => Expr] =
    Some((args: List[Expr]) => if (args.lengthCompare(2) == 0) NumeralFct.numequal(args.head, args(1)) else null)
}
