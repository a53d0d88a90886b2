/*
 * Lists the four kinds of lemma as case objects. Each one sets exactly one of the four flag
 * predicates to true, and pp_lemmatype gives a readable phrase for it.
 */
package kiv.lemmabase

import kiv.util._

sealed abstract class Lemmatype extends KivType {
  def axiomlemmap : Boolean = false
  def obligationlemmap : Boolean = false
  def userlemmap : Boolean = false
  def smtlemmap : Boolean = false

  /**
   * The match covers every case of the sealed class, so a new case object needs a new branch here.
   */
  def pp_lemmatype : String = this match {
    case Axiomlemma => "an axiom"
    case Obligationlemma => "a proof obligation"
    case Userlemma => "user defined theorem"
    case SMTlemma => "a lemma generated for SMT solvers"
  }
}

case object Axiomlemma extends Lemmatype {
  override def axiomlemmap : Boolean = true
  /**
   * Returns the object itself, typed as Lemmatype rather than as its own singleton type.
   */
  def Axiomlemma : Lemmatype = this
}
case object Obligationlemma extends Lemmatype {
  override def obligationlemmap : Boolean = true
  def Obligationlemma : Lemmatype = this
}
case object Userlemma extends Lemmatype {
  override def userlemmap : Boolean = true
  def Userlemma : Lemmatype = this
}
case object SMTlemma extends Lemmatype {
  override def smtlemmap : Boolean = true
  def SMTlemma : Lemmatype = this
}
