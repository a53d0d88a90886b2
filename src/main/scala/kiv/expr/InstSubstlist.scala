/*
 * Substitutes into each term of a substitution list, keeps its variable list, and always builds a
 * new Substlist.
 */
package kiv.expr

import kiv.instantiation.Substlist

trait InstSubstlist { this: Substlist =>
  def inst_substlist(subst : Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean) : Substlist =
    Substlist(suvarlist, sutermlist.map(_.inst_expr(subst, tysubst, trp, substeqp)))
}
