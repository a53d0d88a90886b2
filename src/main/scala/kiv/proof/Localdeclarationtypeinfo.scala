/*
 * Holds a lemma goal's label, its used precondition and its used procedure declaration as goal
 * type information.
 */
package kiv.proof

import kiv.expr.Expr
import kiv.prog.Procdecl

case class Localdeclarationtypeinfo(override val thelemmagtinfo : String,
                                    override val theusedpre : Expr,
                                    override val theuseddecl : Procdecl) extends Goaltypeinfo {
  override def localdecltypeinfop = true
  /**
   * Counted as a lemma goal despite the local-declaration flag.
   */
  override def goaltype : Goaltype = Lemmagoaltype
}
