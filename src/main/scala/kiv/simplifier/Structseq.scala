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

  /**
   * Simplifies phi with these side formulas (in the antecedent if antp): whether the run was
   * aborted, and the result, the rules used, the formulas added by forward rules and the trees of
   * lemmas used (none).
   */
  def simplify_expr_ext(phi: Expr, ins_eqs: List[Expr], antp: Boolean, discp: Boolean, dlprogp: Boolean,
                        simpstuff: Datasimpstuff, forwardsimpinfo: Forwardsimpinfo, opts: kiv.kivstate.Options)
      : (Boolean, (Expr, List[Csimprule], List[Expr], List[kiv.proof.Tree])) = {
    simpstuff.dsimplist.maybe_install_rewrite_functions()
    forwardsimpinfo.theforwardrules.maybe_install_forward_functions()
    val used = SimpUsedEnv.emptySimpUsedEnv(forwardsimpinfo.alreadyforwardedfmas, true, simpstuff.selvt, false)
    val env = SimpExpEnv(this, antp, true, true, discp, 1, used, dlprogp)
    val res = try env.simplify_expr0_toplevel(phi, ins_eqs) catch { case kiv.util.SimpOverflow => null }
    (used.rulesprinted, (if (res == null) phi else res, used.usedrules, used.alreadyforwarded, Nil))
  }

  /** Whether the formulas of the antecedent give phi (it is true, one of them, or a conjunction of such). */
  def implies(phi: Expr): Boolean =
    phi.truep || antfmas.contains(phi) || (phi.conp && implies(phi.fma1) && implies(phi.fma2))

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
