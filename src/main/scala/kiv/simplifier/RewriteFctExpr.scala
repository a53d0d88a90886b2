package kiv.simplifier

import kiv.expr._
import kiv.signature.GlobalSig
import kiv.util.Hashval
import kiv.util.Hashval._

/**
 * The key of a formula's top construct, the same as RewriteFctPatExpr gives the pattern of that
 * formula (an equation has the key of an equivalence), and the two sides of a rewrite formula.
 */
trait RewriteFctExpr { this: Expr =>

  // a program formula is keyed by its program's key after the prefix of its kind ("VL: ", "RGB: ", "RGD: ")
  private def prog_hash(prefix: String, prog: PExpr): Hashval = {
    val hash = prog.rw_hash_string
    if (hash == hashval_none) hash else Hashval(prefix + hash.hashval_string)
  }

  def rw_hash_string_ext: Hashval = this match {
    case ap: Ap => ap.fct match {
      case op: InstOp => RewriteFctExpr.ophash(op.rawop)
      case _ => hashval_none
    }
    case op: InstOp => RewriteFctExpr.ophash(op.rawop)
    case _: All => hashval_all
    case _: Ex => hashval_ex
    case _: Boxe => hashval_box
    case _: Diae => hashval_dia
    case _: Sdiae => hashval_sdia
    case r: Rgbox0 => prog_hash("RGB: ", r.prog)
    case r: Rgdia0 => prog_hash("RGD: ", r.prog)
    case _: Alw => hashval_alw
    case _: Ev => hashval_ev
    case _: Snx => hashval_snx
    case _: Wnx => hashval_wnx
    case _: Pall => hashval_pall
    case _: Pex => hashval_pex
    case _: Until => hashval_until
    case _: Unless => hashval_unless
    case _: Sustains => hashval_sustains
    case _: Tlprefix => hashval_tlprefix
    case _: Star => hashval_star
    case _: Prime => hashval_prime
    case _: Dprime => hashval_dprime
    case _: LastExc => hashval_lastexc
    case v: Varprogexpr => prog_hash("VL: ", v.prog)
    case _ => hashval_none
  }

  /**
   * The side that a rewrite formula rewrites: the left side of an equation or equivalence, the
   * formula of a negation (rewritten to false), any other formula itself (rewritten to true).
   */
  def rw_left: Expr =
    if (eqp) term1
    else if (equivp) fma1
    else if (negp) fma
    else this

  /** What rw_left is rewritten to. */
  def rw_left_rest: Expr =
    if (eqp) term2
    else if (equivp) fma2
    else if (negp) GlobalSig.false_op
    else GlobalSig.true_op
}

/** The key of an operation at the top of a formula, for formulas and their patterns alike. */
object RewriteFctExpr {
  def ophash(op: NumOp): Hashval =
    if (op eq GlobalSig.true_op.rawop) hashval_true
    else if (op eq GlobalSig.false_op.rawop) hashval_false
    else if (op eq GlobalSig.not_op.rawop) hashval_not
    else if (op eq GlobalSig.and_op.rawop) hashval_con
    else if (op eq GlobalSig.or_op.rawop) hashval_dis
    else if (op eq GlobalSig.imp_op.rawop) hashval_imp
    else if ((op eq GlobalSig.equiv_op.rawop) || (op eq GlobalSig.eq_rop)) hashval_equiv
    else if (op.iteopp) hashval_ite
    else Hashval(op.opsym.name)
}
