package kiv.simplifier

import kiv.expr.{Acmatch, Expr, Xov}
import kiv.instantiation.Instlist
import kiv.kivstate.Systeminfo
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.rewrite.ACIList
import kiv.signature.{GlobalSig, Sigentry}
import kiv.util.Basicfuns.fail

/** What the simplifier asks of a sequent (a lemma or a goal). */
trait SimplifierSeq { self: Seq =>

  /** The formula of a rule |- phi or |- conds -> phi, without the conditions. */
  private def rulefma: Option[Expr] =
    if (suc.length != 1) None else Some(if (suc.head.impp) suc.head.fma2 else suc.head)

  /** Whether the lemma rewrites by an equation (possibly under conditions). */
  def is_weak_rewrite_seq: Boolean = rulefma.exists(_.eqp)

  /** Whether the lemma rewrites by an equivalence (possibly under conditions). */
  def is_equiv_seq: Boolean = rulefma.exists(_.equivp)

  /** The left side of the lemma's equation or equivalence. */
  def rw_left_seq: Expr = rulefma match {
    case Some(phi) if phi.eqp => phi.term1
    case Some(phi) if phi.equivp => phi.fma1
    case _ => fail
  }

  /**
   * The symbols under which the lemma is found as a rewrite rule: the head operation of the left
   * side of its equation or equivalence (of the right side if rotatedp), or of the literal itself.
   */
  def select_rewrite_entries(rotatedp: Boolean): List[Sigentry] = {
    val phi = rulefma.getOrElse(fail)
    val side = if (phi.eqp) (if (rotatedp) phi.term2 else phi.term1)
               else if (phi.equivp) (if (rotatedp) phi.fma2 else phi.fma1)
               else if (!rotatedp) (if (phi.negp) phi.fma else phi)
               else fail
    val head = if (side.app) side.fct else side
    val sym: Any = if (head.instopp) head.rawop else head
    sym match {
      case entry: Sigentry => List(entry)
      case _ => fail
    }
  }

  /** The sequent as a structured sequent of literals; None if it is closed. */
  def seqToStructseq(donotclosep: Boolean, preferseqvarsp: Boolean): Option[Structseq] = {
    val vs = vars
    SimpUsedEnv.normalize(ant.map((_, ())), suc.map((_, ())), vs, vs).map(n => {
      val l = n.map(_.map(_._1))
      Structseq(l(0), l(1), l(2), l(3), l(4), l(5), l(6), l(7))
    }).orElse(if (donotclosep) Some(Structseq.empty_strseq) else None)
  }

  /** The goal with its formula infos as a structured sequent (see SimpUsedEnv.seqToStructseqWithFmainfos). */
  def seqToStructseqWithFmainfos(ginfo: Goalinfo, donotclosep: Boolean, elim_quants: Boolean,
                                 elim_ifstoremoval: Boolean, preferseqvarsp: Boolean): Option[StructseqWithFmainfos] =
    SimpUsedEnv.emptySimpUsedEnv(Nil, true, Nil, false).seqToStructseqWithFmainfos(this, ginfo, donotclosep, true)

  /** The simplifier applied to the goal (its tree has no premise if the goal is closed). */
  def predlogic_test(ginfo: Goalinfo, sysinfo: Systeminfo): (Tree, List[Csimprule], Goalinfo, List[Expr], List[Expr]) = {
    val simpstuff = sysinfo.sysdatas.datasimp
    simplifySequent(ginfo, simpstuff, sysinfo.sysoptions, Forwardsimpinfo(simpstuff.forwardrules, Nil), false,
                    sysinfo.sysoptions.usecongruenceclosurep)
  }

  /**
   * For an induction lemma hyps, pre |- P(x1, ..., xn) with a predicate variable P and variables
   * xi: the hypotheses (the antecedent formulas that mention P), the precondition (the other
   * antecedent formula, or true), P and its arguments.
   */
  def indlem_content: Option[(List[Expr], Expr, Xov, List[Xov])] =
    if (suc.length != 1 || !suc.head.app || !suc.head.fct.xovp || !suc.head.termlist.forall(_.xovp)) None
    else {
      val p = suc.head.fct.asInstanceOf[Xov]
      val args = suc.head.termlist.map(_.asInstanceOf[Xov])
      val (hyps, others) = ant.partition(_.free.contains(p))
      if (others.length > 1 || args.distinct.length != args.length) None
      else Some((hyps, others.headOption.getOrElse(GlobalSig.true_op), p, args))
    }

  /** The instance that matches this sequent (as pattern, formula by formula) with seq. */
  def acmatch_seq(seq: Seq, acilist: ACIList): Option[(Instlist, List[Csimprule])] =
    if (ant.length != seq.ant.length || suc.length != seq.suc.length) None
    else Acmatch.acmatch_exprlist(ant ::: suc, seq.ant ::: seq.suc, Map(), Map()).map(m => (Instlist(m._1, m._2), Nil))
}
