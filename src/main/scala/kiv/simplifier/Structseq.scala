package kiv.simplifier

import kiv.expr.{Expr, Vars, Xov}
import kiv.proof.Fmainfo0
import kiv.util.{KivType, Primitive}

/**
 * A sequent split by side and by kind of formula: equations, predicates, other formulas of
 * predicate logic, and dl formulas (programs).
 */
case class Structseq(anteqs: List[Expr], antpreds: List[Expr], antothers: List[Expr], antdls: List[Expr],
                     suceqs: List[Expr], sucpreds: List[Expr], sucothers: List[Expr], sucdls: List[Expr]) extends KivType {

  def antfmas: List[Expr] = anteqs ::: antpreds ::: antothers ::: antdls
  def sucfmas: List[Expr] = suceqs ::: sucpreds ::: sucothers ::: sucdls

  /** The variables of all formulas. */
  def vars: List[Xov] = Vars.vars_exprlist(antfmas ::: sucfmas)

  /** The formulas of both, kind by kind, this first. */
  def strseq_append(other: Structseq): Structseq =
    Structseq(anteqs ::: other.anteqs, antpreds ::: other.antpreds, antothers ::: other.antothers, antdls ::: other.antdls,
              suceqs ::: other.suceqs, sucpreds ::: other.sucpreds, sucothers ::: other.sucothers, sucdls ::: other.sucdls)
}

object Structseq {
  val empty_strseq: Structseq = Structseq(Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil)

  val empty_newstrseq: StructseqWithFmainfos = StructseqWithFmainfos(Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil)

  /**
   * The order in which the formulas of one kind are kept (with their infos), so that equal sets
   * of formulas give equal lists.
   */
  def exprfi_less(x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)): Boolean = x._1.hashCode < y._1.hashCode
}
