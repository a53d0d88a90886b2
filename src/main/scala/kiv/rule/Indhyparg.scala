/*
 * Bundles an induction type, a precondition, a postcondition, an induction variable, a
 * substitution list and a predicate operator as a rule argument that answers true to indhypargp.
 */
package kiv.rule

import kiv.printer.{Prepenv, Prepobj}
import kiv.instantiation._
import kiv.expr._

case class Indhyparg(override val indtype: Inductiontype,
                     override val precond: Expr,
                     override val postcond: Expr,
                     override val indvar: Expr,
                     override val indsubst: Substlist,
                     override val indpred: Op)
    extends Rulearg {
  override def indhypargp = true
  /**
   * Printing is left to the environment, with container and position passed through unchanged.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_indhyparg(container, pos, this)
}
