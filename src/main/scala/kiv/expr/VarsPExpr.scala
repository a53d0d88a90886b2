package kiv.expr

/**
 * The variables of a program expression. vrs adds the variables not yet in the accumulator in
 * front of it; vars lists them in the order of their first occurrence.
 */
trait VarsPExpr {
  self: PExpr =>

  def vrs(vars : List[Xov]) : List[Xov]

  def vars : List[Xov] = vrs(Nil).reverse

  /** the variables of a program part, added to progvrs */
  def progvrs(progvrs : List[Xov]) : List[Xov] = vrs(progvrs)

  def progvars : List[Xov] = vars
}
