package kiv.expr

/**
 * A binder: a quantifier (All, Ex) or a lambda abstraction. Binder rebuilds the same kind of
 * binder from new parts, keeping this node when the parts are unchanged.
 */
abstract class Binder extends Expr {
  def body : Expr
  def Binder(rvl : List[Xov], rbody : Expr) : Binder
  def Binder_noeqcheck(rvl : List[Xov], rbody : Expr) : Binder
}

object Binder {
  def unapply(b : Binder) : Option[(List[Xov], Expr)] = Some((b.vl, b.body))
}

/**
 * A quantifier, All or Ex: its body is the formula fma.
 */
abstract class Quantifier extends Binder {
  def Quantifier(rvl : List[Xov], rbody : Expr) : Quantifier
  def Quantifier_noeqcheck(rvl : List[Xov], rbody : Expr) : Quantifier
}

