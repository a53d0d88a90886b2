/*
 * Looks the variable up in the substitution: a term that is found is returned without type
 * substitution, and otherwise the variable gets the type substitution.
 */
package kiv.expr

trait InstXov { this: Xov =>

  def inst_xov(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type]): Expr = subst.getOrElse(this, typesubst(tysubst))
}
