package kiv.expr

/**
 * A temporal formula with one subformula fma. UnaryTLFma rebuilds the same operator over a new
 * subformula, keeping this node when the subformula is unchanged.
 */
abstract class UnaryTLFma extends Expr {
  def UnaryTLFma(nfma : Expr) : UnaryTLFma
}

object UnaryTLFma {
  def unapply(f : UnaryTLFma) : Option[Expr] = Some(f.fma)
}

/** a linear temporal operator: always, eventually, strong and weak next */
abstract class UnaryLTLFma extends UnaryTLFma {
  def UnaryLTLFma(nfma : Expr) : UnaryLTLFma
}

/** a path quantifier of branching time logic */
abstract class CTLFma extends UnaryTLFma {
  def CTLFma(nfma : Expr) : CTLFma
}

/**
 * A temporal formula with two subformulas fma1 and fma2. BinaryTLFma rebuilds the same operator
 * over new subformulas, keeping this node when both are unchanged.
 */
abstract class BinaryTLFma extends Expr {
  def BinaryTLFma(nfma1 : Expr, nfma2 : Expr) : BinaryTLFma
}

object BinaryTLFma {
  def unapply(f : BinaryTLFma) : Option[(Expr, Expr)] = Some((f.fma1, f.fma2))
}
