package kiv.simplifier

import kiv.congruence.{ConstantsMap, Congruence}
import kiv.expr.{Acmatch, Expr, Op, Xov}
import kiv.proof.{Fmainfo, Fmainfo0, Goalinfo, Seq}
import kiv.signature.DefNewSig
import kiv.util.Primitive

import scala.collection.mutable

/**
 * The state of one simplifier run, shared (and changed in place) by all its environments: the
 * rules used so far (usedrules, with their number), the formulas added by forward rules, whether
 * this is the first round, whether something was simplified, the equations dropped, whether the
 * run was aborted for using too many rules (rulesprinted), the selector operations, and the
 * congruence closure data (if it is used).
 */
case class SimpUsedEnv(var usedrules: List[Csimprule],
                       var usedrulno: Int,
                       var alreadyforwarded: List[Expr],
                       var first_round: Boolean,
                       var simplified: Boolean,
                       var dropeqs: List[Expr],
                       var rulesprinted: Boolean,
                       selvt: List[Op],
                       withCC: Boolean,
                       ccUtils: CCUtils) {

  /** Records one use of a rule. */
  def pushUsedRule(rule: Csimprule): Unit = {
    usedrules = rule :: usedrules
    usedrulno += 1
  }

  /** Records a rule unless it is already recorded. */
  def pushUsedRuleOnce(rule: Csimprule): Unit =
    if (!Primitive.contains_eq(usedrules, rule)) pushUsedRule(rule)

  /** Goes back to the state of saved (a copy taken before a trial that failed). */
  def writeback(saved: SimpUsedEnv): Unit = {
    usedrules = saved.usedrules
    usedrulno = saved.usedrulno
    alreadyforwarded = saved.alreadyforwarded
    first_round = saved.first_round
    simplified = saved.simplified
    dropeqs = saved.dropeqs
    rulesprinted = saved.rulesprinted
  }

  def setSimplified: Unit = simplified = true

  def simplified_success: Unit = simplified = true

  /** Whether the two expressions are equal modulo associativity and commutativity (recording the rules used). */
  def equal_mod_ac_test(e1: Expr, e2: Expr): Boolean = {
    Acmatch.init_acmatch(usedrules, usedrulno)
    val res = e1.eql_mod_ac(e2)
    val (us, ur) = Acmatch.get_acmatch_usedrules
    usedrules = us
    usedrulno = ur
    res
  }

  /** The congruence of one equation (the rules used for it are recorded). */
  def getCCByPhi(cceq: Expr): Congruence = {
    val (cc, rules) = ccUtils.ccByPhi(cceq)
    rules.foreach(pushUsedRuleOnce)
    cc
  }

  /** The congruence extended by one equation. */
  def mergeCCWithCCEq(cc: Congruence, cceq: Expr): Congruence =
    Congruence.mergeMany(cc, Iterator.single(getCCByPhi(cceq)), ccUtils.constantsMap, pushUsedRuleOnce)

  /**
   * The formulas (with their infos) as a structured sequent of literals: conjunctions of the
   * antecedent and disjunctions and implications of the succedent are split, negations change
   * sides, and the bound variables of an existential in the antecedent or a universal in the
   * succedent become new variables (not among sidevars and forbvars). None if the result is
   * closed: false in the antecedent, true or t = t in the succedent, or a formula on both sides.
   * With dlp the program formulas are kept as they are.
   */
  def antSucFmasWithFmainfosToStructseqWithFmainfos(ants: List[(Expr, Fmainfo0)], sucs: List[(Expr, Fmainfo0)],
                                                     sidevars: List[Xov], forbvars: List[Xov],
                                                     dlp: Boolean): Option[StructseqWithFmainfos] =
    SimpUsedEnv.normalize(ants, sucs, sidevars, forbvars).map(n =>
      StructseqWithFmainfos(n(0), n(1), n(2), n(3), n(4), n(5), n(6), n(7)))

  /**
   * The goal's sequent with its formula infos as a structured sequent (None if it is closed;
   * with donotclosep never None); the induction hypothesis (the last antecedent formula with an
   * info) is kept as the last dl formula. Formulas after the last info get the default info.
   */
  def seqToStructseqWithFmainfos(seq: Seq, ginfo: Goalinfo, donotclosep: Boolean, dlp: Boolean): Option[StructseqWithFmainfos] = {
    def withinfos(fmas: List[Expr], fis: List[Fmainfo0], antp: Boolean) =
      fmas.zip(fis ::: List.fill(fmas.length - fis.length)(Fmainfo.default_fmainfo(antp)))
    val allants = withinfos(seq.ant, ginfo.antfmainfos, true)
    val ihpos = if (ginfo.indhypp) ginfo.antfmainfos.length - 1 else -1
    val (ants, ih) = if (ihpos >= 0) (allants.take(ihpos) ::: allants.drop(ihpos + 1), List(allants(ihpos)))
                     else (allants, Nil)
    val vars = seq.vars
    val res = SimpUsedEnv.normalize(ants, withinfos(seq.suc, ginfo.sucfmainfos, false), vars, vars).map(n =>
      StructseqWithFmainfos(n(0), n(1), n(2), n(3), n(4), n(5), n(6), n(7)))
    (res, donotclosep) match {
      case (Some(strseq), _) => Some(strseq.setAntdls(strseq.antdls ::: ih))
      case (None, true) => Some(StructseqWithFmainfos(Nil, Nil, Nil, ih, Nil, Nil, Nil, Nil))
      case (None, false) => None
    }
  }

  /**
   * Simplifies the structured sequent until nothing changes: whether the run was aborted, the
   * result (None: the goal is closed), the rules used, the formulas added by forward rules and
   * the equations dropped.
   */
  def simplifyStructseqWithFmainfos(strseq: StructseqWithFmainfos, indhypp: Boolean, simplifiedp: Boolean)
      : Option[(Boolean, Option[StructseqWithFmainfos], List[Csimprule], List[Expr], List[Expr])] = {
    simplified = simplifiedp
    val allenv = SimpAllEnvWithFmainfos.init_newsimpallenv(strseq, this, first_round, indhypp)
    val (res, _) = allenv.rewriteAllFmasInStructseqWithFmainfos
    Some((rulesprinted, res, usedrules, alreadyforwarded, dropeqs))
  }
}

object SimpUsedEnv {

  def emptySimpUsedEnv(alreadyforwarded: List[Expr], first_round: Boolean, selvt: List[Op], withCC: Boolean): SimpUsedEnv =
    SimpUsedEnv(Nil, 0, alreadyforwarded, first_round, false, Nil, false, selvt, withCC,
                CCUtils(mutable.Map(), ConstantsMap.empty))

  /**
   * See SimpUsedEnv.antSucFmasWithFmainfosToStructseqWithFmainfos: the formulas (with what each is
   * paired with) as the eight lists of a structured sequent (equations, predicates, other
   * formulas of predicate logic and program formulas of the antecedent, then of the succedent).
   */
  def normalize[A](ants0: List[(Expr, A)], sucs0: List[(Expr, A)], sidevars: List[Xov], forbvars: List[Xov]): Option[List[List[(Expr, A)]]] = {
    var ants = ants0
    var sucs = sucs0
    val antres = mutable.ListBuffer[(Expr, A)]()
    val sucres = mutable.ListBuffer[(Expr, A)]()
    var used = Primitive.detunion_eq(sidevars, forbvars)
    def newvars(vl: List[Xov]): List[Xov] = {
      val nvl = DefNewSig.new_xov_list(vl, used, used, true)
      used = nvl ::: used
      nvl
    }
    var closed = false
    while (!closed && (ants.nonEmpty || sucs.nonEmpty)) {
      if (ants.nonEmpty) {
        val (phi, a) = ants.head
        ants = ants.tail
        if (phi.falsep) closed = true
        else if (phi.truep) ()
        else if (phi.conp) ants = (phi.fma1, a) :: (phi.fma2, a) :: ants
        else if (phi.negp) sucs = (phi.fma, a) :: sucs
        else if (phi.exp) ants = (phi.fma.replace(phi.vl, newvars(phi.vl), true), a) :: ants
        else if (!antres.exists(_._1 == phi)) antres += ((phi, a))
      } else {
        val (phi, a) = sucs.head
        sucs = sucs.tail
        if (phi.truep) closed = true
        else if (phi.falsep) ()
        else if (phi.disp) sucs = (phi.fma1, a) :: (phi.fma2, a) :: sucs
        else if (phi.impp) { ants = (phi.fma1, a) :: ants; sucs = (phi.fma2, a) :: sucs }
        else if (phi.negp) ants = (phi.fma, a) :: ants
        else if (phi.allp) sucs = (phi.fma.replace(phi.vl, newvars(phi.vl), true), a) :: sucs
        else if (phi.eqp && phi.term1 == phi.term2) closed = true
        else if (!sucres.exists(_._1 == phi)) sucres += ((phi, a))
      }
    }
    if (closed || antres.exists(x => sucres.exists(_._1 == x._1))) None
    else {
      def kind(l: List[(Expr, A)]) =
        (l.filter(_._1.eqp), l.filter(x => !x._1.eqp && x._1.predp),
         l.filter(x => !x._1.eqp && !x._1.predp && x._1.plfmap), l.filter(x => !x._1.plfmap))
      val (ae, ap, ao, ad) = kind(antres.toList)
      val (se, sp, so, sd) = kind(sucres.toList)
      Some(List(ae, ap, ao, ad, se, sp, so, sd))
    }
  }
}

/**
 * The environment in which one formula is simplified: the side formulas (env_strseq), whether
 * the formula stands in the antecedent, whether the current subexpression is the formula itself
 * (env_topp, for rules that apply at the top only), whether invariants and discarding are allowed,
 * the recursion level (of the simplifier and of condition tests), the run's state, whether the
 * formula is part of a program (where instances must be defined), and the congruence of the
 * side formulas. The simplify functions give the simplified expression, or null if nothing
 * changed.
 */
case class SimpExpEnv(env_strseq: Structseq,
                      env_antp: Boolean,
                      env_topp: Boolean,
                      env_invp: Boolean,
                      env_discp: Boolean,
                      env_level: Int,
                      env_used: SimpUsedEnv,
                      env_dlprogp: Boolean = false,
                      env_conds_level: Int = 0,
                      done_cc: Option[Congruence] = None) {
  import kiv.expr.{All, Ap, Ex, Exprfuns, InstOp, Lambda}
  import kiv.rewrite.Rewriting
  import kiv.signature.GlobalSig.{false_op, true_op}
  import kiv.util.SimpOverflow

  def env_cc: Option[Congruence] = done_cc

  /** The environment for testing a condition of a rule: in the succedent, one level deeper. */
  def setSucInvnoDiscNoFirstround: SimpExpEnv = {
    env_used.first_round = false
    copy(env_antp = false, env_topp = true, env_invp = false, env_discp = false, env_conds_level = env_conds_level + 1)
  }

  private def sub: SimpExpEnv = if (env_topp) copy(env_topp = false) else this

  private def checkoverflow(): Unit =
    if (env_used.usedrulno > GlobalSimpOpts.simp_max_used) {
      env_used.rulesprinted = true
      throw SimpOverflow
    }

  /** The application of fct to the argument lists, beta-reduced where fct is a lambda or a modified function. */
  def mknbetaap(fct: Expr, arglis: List[List[Expr]]): Expr =
    arglis.foldLeft(fct)((f, args) => mkredap(f, args))

  def mknbetaap_flat(fct: Expr, args: List[Expr]): Expr = mknbetaap(fct, List(args))

  def mkredap(fct: Expr, args: List[Expr]): Expr = redap.mkredapIntern(fct, args)._1

  def mkbetaap(fct: Expr, args: List[Expr]): Expr = mkredap(fct, args)

  /** Whether the expression is defined where it is used in a program (its definedness holds or is assumed). */
  def is_defined_expr_in_program(e: Expr): Boolean = {
    val d = e.delta
    d.truep || env_strseq.antfmas.contains(d)
  }

  /** The formula simplified, or null. */
  def simplify_expr0_toplevel(phi: Expr, anteqs: List[Expr]): Expr = {
    val res = simplify(phi)
    if (res == null || res == phi) null else res
  }

  /** The condition simplified (true if it holds in the environment). */
  def simplify_expr0_check(condit: Expr, anteqs: List[Expr]): Expr = {
    val res = simplify(condit)
    if (res == null) condit else res
  }

  /** A literal that is a side formula (an equation in either direction) is true (antecedent) or false (succedent). */
  private def sidevalue(phi: Expr): Expr = {
    val lits = if (phi.eqp) List(phi, Exprfuns.mkeq(phi.term2, phi.term1)) else List(phi)
    if ((env_strseq.anteqs ::: env_strseq.antpreds ::: env_strseq.antothers).exists(lits.contains)) true_op
    else if ((env_strseq.suceqs ::: env_strseq.sucpreds ::: env_strseq.sucothers).exists(lits.contains)) false_op
    else null
  }

  /** A variable that an equation of the antecedent gives a value without it: the value (else null). */
  private def sidevareq(x: Expr): Expr =
    env_strseq.anteqs.collectFirst {
      case eq if eq.term1 == x && !eq.term2.free.contains(x) => eq.term2
      case eq if eq.term2 == x && !eq.term1.xovp && !eq.term1.free.contains(x) => eq.term1
    }.orNull

  /** The environment below a binder of the variables: without the side formulas that mention them. */
  private def unbound(vl: List[Xov]): SimpExpEnv = {
    def keep(l: List[Expr]): List[Expr] = l.filterNot(_.free.exists(vl.contains))
    copy(env_strseq = env_strseq.copy(anteqs = keep(env_strseq.anteqs), antpreds = keep(env_strseq.antpreds),
                                      antothers = keep(env_strseq.antothers), suceqs = keep(env_strseq.suceqs),
                                      sucpreds = keep(env_strseq.sucpreds), sucothers = keep(env_strseq.sucothers)))
  }

  private def orelse(res: Expr, phi: Expr): Expr = if (res == null) phi else res

  /** The expression simplified, or null. */
  def simplify(phi: Expr): Expr = {
    checkoverflow()
    val res =
      if (phi.app) {
        val fc = phi.fct
        if (fc.eqopp) simplify_eq(phi, true)
        else if (fc.iteopp) simplify_ite(phi.asInstanceOf[Ap])
        else if (fc.modfunopp) simplify_modfun(phi.asInstanceOf[Ap])
        else if (fc == kiv.signature.GlobalSig.and_op) simplify_con(phi)
        else if (fc == kiv.signature.GlobalSig.or_op) simplify_dis(phi)
        else if (fc == kiv.signature.GlobalSig.imp_op) simplify_imp(phi)
        else if (fc == kiv.signature.GlobalSig.equiv_op) simplify_equiv(phi)
        else if (fc == kiv.signature.GlobalSig.not_op) simplify_neg(phi)
        else simplify_ap(phi.asInstanceOf[Ap])
      }
      else if (phi.lambdap) simplify_lambda(phi.asInstanceOf[Lambda])
      else if (phi.allp) simplify_quant(phi.asInstanceOf[All], false)
      else if (phi.exp) simplify_quant(phi.asInstanceOf[Ex], true)
      else if (phi.opp && phi.isInstanceOf[InstOp]) Rewriting.apply_n(phi.asInstanceOf[InstOp], Nil, this)
      else if (phi.xovp) sidevareq(phi)
      else null
    val res1 = orelse(res, phi)
    if (res1.typ == kiv.signature.GlobalSig.bool_type && !res1.truep && !res1.falsep) {
      val sv = sidevalue(res1)
      if (sv != null) sv
      else {
        val fwd = forward(res1)
        if (fwd != null) Exprfuns.mkcon(res1, fwd) else res
      }
    } else res
  }

  /**
   * A literal of the antecedent (an equation or a predicate) may give a new formula by a forward
   * rule; it is added to the literal (null if there is none).
   */
  private def forward(lit: Expr): Expr =
    if (!env_antp || !env_topp || !lit.app || !lit.fct.isInstanceOf[InstOp]) null
    else if (lit.eqp) Rewriting.call_fwsort_symmetric(lit.term1.typ, this, lit.term1, lit.term2)
    else if (lit.predp && !kiv.signature.GlobalSig.bool_ops.contains(lit.fct))
      Rewriting.call_fwprd(lit.fct.asInstanceOf[InstOp], this, lit.termlist)
    else null

  /** An application: the arguments simplified, then the rewrite rules of the operation. */
  def simplify_ap(ap: Ap): Expr = {
    val subenv = sub
    val args = ap.termlist.map(t => subenv.orelse(subenv.simplify(t), t))
    val changed = args != ap.termlist
    val rewritten =
      if (ap.fct.isInstanceOf[InstOp]) Rewriting.apply_n(ap.fct.asInstanceOf[InstOp], args, this)
      else if (ap.fct.lambdap || ap.fct.modfunp) mkredap(ap.fct, args)
      else null
    if (rewritten != null) rewritten else if (changed) Ap(ap.fct, args) else null
  }

  /** An equation: the terms simplified, then equal terms give true, else the rules of equality. */
  def simplify_eq(phi: Expr, fullp: Boolean): Expr = {
    val subenv = sub
    val t1 = subenv.orelse(subenv.simplify(phi.term1), phi.term1)
    val t2 = subenv.orelse(subenv.simplify(phi.term2), phi.term2)
    if (t1 == t2 || env_used.equal_mod_ac_test(t1, t2)) true_op
    else {
      val res = Rewriting.call_eqfun(t1.typ, this, t1, t2, fullp)
      if (res != null) res
      else if ((t1 ne phi.term1) || (t2 ne phi.term2)) Exprfuns.mkeq(t1, t2)
      else null
    }
  }

  /** if c then a else b: by the simplified test, or a if both branches are equal. */
  def simplify_ite(ite: Ap): Expr = {
    val List(c, a, b) = ite.termlist
    val subenv = sub
    val c1 = subenv.orelse(subenv.simplify(c), c)
    if (c1.truep) subenv.orelse(subenv.simplify(a), a)
    else if (c1.falsep) subenv.orelse(subenv.simplify(b), b)
    else {
      val a1 = subenv.orelse(subenv.simplify(a), a)
      val b1 = subenv.orelse(subenv.simplify(b), b)
      if (a1 == b1) a1
      else if ((c1 ne c) || (a1 ne a) || (b1 ne b)) Ap(ite.fct, List(c1, a1, b1))
      else null
    }
  }

  /** A modified function f[x := v]: its parts simplified. */
  def simplify_modfun(mf: Ap): Expr = {
    val subenv = sub
    val args = mf.termlist.map(t => subenv.orelse(subenv.simplify(t), t))
    if (args != mf.termlist) Ap(mf.fct, args) else null
  }

  private def bin(phi: Expr): (Expr, Expr) = {
    val subenv = sub
    (subenv.orelse(subenv.simplify(phi.fma1), phi.fma1), subenv.orelse(subenv.simplify(phi.fma2), phi.fma2))
  }

  private def changed(phi: Expr, f1: Expr, f2: Expr, res: Expr): Expr =
    if (res != null) res
    else if ((f1 ne phi.fma1) || (f2 ne phi.fma2)) Ap(phi.fct, List(f1, f2))
    else null

  def simplify_con(phi: Expr): Expr = {
    val (f1, f2) = bin(phi)
    changed(phi, f1, f2,
      if (f1.falsep || f2.falsep) false_op else if (f1.truep) f2 else if (f2.truep || f1 == f2) f1 else null)
  }

  def simplify_dis(phi: Expr): Expr = {
    val (f1, f2) = bin(phi)
    changed(phi, f1, f2,
      if (f1.truep || f2.truep) true_op else if (f1.falsep) f2 else if (f2.falsep || f1 == f2) f1 else null)
  }

  def simplify_imp(phi: Expr): Expr = {
    val (f1, f2) = bin(phi)
    changed(phi, f1, f2,
      if (f1.falsep || f2.truep || f1 == f2) true_op else if (f1.truep) f2
      else if (f2.falsep) Exprfuns.mkneg(f1) else null)
  }

  def simplify_equiv(phi: Expr): Expr = {
    val (f1, f2) = bin(phi)
    changed(phi, f1, f2,
      if (f1 == f2) true_op else if (f1.truep) f2 else if (f2.truep) f1
      else if (f1.falsep) Exprfuns.mkneg(f2) else if (f2.falsep) Exprfuns.mkneg(f1) else null)
  }

  def simplify_neg(phi: Expr): Expr = {
    val subenv = sub.copy(env_antp = !env_antp)
    val f = subenv.orelse(subenv.simplify(phi.fma), phi.fma)
    if (f.truep) false_op else if (f.falsep) true_op
    else if (f.negp) f.fma
    else if (f ne phi.fma) Exprfuns.mkneg(f) else null
  }

  def simplify_lambda(l: Lambda): Expr = {
    val subenv = sub.unbound(l.vl)
    val body = subenv.simplify(l.lambdaexpr)
    if (body == null) null else Lambda(l.vl, body)
  }

  /** A quantifier: its body simplified; it is dropped where its variables no longer occur. */
  def simplify_quant(q: Expr, exp: Boolean): Expr = {
    val subenv = sub.unbound(q.vl)
    val body = subenv.orelse(subenv.simplify(q.fma), q.fma)
    val vl = q.vl.filter(v => body.free.contains(v))
    if (vl.isEmpty) body
    else if ((body ne q.fma) || vl.length != q.vl.length) (if (exp) Ex(vl, body) else All(vl, body))
    else null
  }
}
