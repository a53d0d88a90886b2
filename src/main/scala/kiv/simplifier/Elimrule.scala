package kiv.simplifier

import kiv.expr.{Expr, Xov}
import kiv.lemmabase.Lemmainfo0
import kiv.util.KivType

/**
 * An elimination rule made from an elimination lemma: the terms it eliminates, the variables of
 * those terms, the new variables, and the specification and instance of the lemma (both empty for
 * a lemma of the current unit).
 */
case class Elimrule(elimlemmainfo: Lemmainfo0, elimtermlist: List[Expr], elimtermvarlist: List[Xov],
                    elimvarlist: List[Xov], elimspecname: String, elimspecinst: String) extends KivType {
  /** Whether the lemma is one of the current unit. */
  def localp: Boolean = elimspecname == ""
}
