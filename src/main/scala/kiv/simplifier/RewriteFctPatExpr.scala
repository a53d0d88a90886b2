package kiv.simplifier

import kiv.expr.InstOp
import kiv.mvmatch._
import kiv.util.Hashval
import kiv.util.Hashval._

/**
 * The key of a pattern formula's top construct, under which the strategies for it are found: the
 * logical operations and the temporal and program modalities by their own keys (an equation by
 * that of an equivalence), any other operation by its name, a program formula by its program. A
 * meta variable matches any formula.
 */
trait RewriteFctPatExpr { this: PatExpr =>

  // a program formula is keyed by its program's key after the prefix of its kind, as RewriteFctExpr does
  private def prog_hash(prefix: String, prog: PatPExpr): Hashval = {
    val hash = prog.rw_hash_string_patpexpr
    if (hash == hashval_none) hash else Hashval(prefix + hash.hashval_string)
  }

  def rw_hash_string_ext_patexpr: Hashval = this match {
    case ap: PatAp => (ap.patfct: Any) match {
      case op: InstOp => RewriteFctExpr.ophash(op.rawop)
      case _ => hashval_none
    }
    case _: PatAll => hashval_all
    case _: PatEx => hashval_ex
    case _: PatBoxe => hashval_box
    case _: PatDiae => hashval_dia
    case _: PatSdiae => hashval_sdia
    case r: PatRgbox0 => prog_hash("RGB: ", r.patprog)
    case r: PatRgdia0 => prog_hash("RGD: ", r.patprog)
    case _: PatAlw => hashval_alw
    case _: PatEv => hashval_ev
    case _: PatSnx => hashval_snx
    case _: PatWnx => hashval_wnx
    case _: PatPall => hashval_pall
    case _: PatPex => hashval_pex
    case _: PatUntil => hashval_until
    case _: PatUnless => hashval_unless
    case _: PatSustains => hashval_sustains
    case _: PatTlprefix => hashval_tlprefix
    case _: PatStar => hashval_star
    case _: PatPrime => hashval_prime
    case _: PatDprime => hashval_dprime
    case _: PatLastExc => hashval_lastexc
    case v: PatVarprogexpr => prog_hash("VL: ", v.patprog)
    case ce: PatCE => ce.expr.rw_hash_string_ext
    case _ => hashval_none
  }
}
