/*
 * Substitutes into an instantiation list: each term gets the term and type substitution, each type
 * gets the type substitution, and a new Instlist is always built.
 */
package kiv.expr

import kiv.instantiation.Instlist

trait InstInstlist { this: Instlist =>
  def inst_instlist(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): Instlist = {
    val instsubst = this.subst.transform((k,v)=>v.inst_expr(subst, tysubst, trp, substeqp))
    val insttysubst = this.tysubst.transform((k,v)=>v.typesubst(tysubst))
    Instlist(instsubst, insttysubst)
  }
}
