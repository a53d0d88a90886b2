package kiv.tl

import kiv.expr.{Expr, Exprfuns, Xov}
import kiv.instantiation.Instlist
import kiv.rewrite.Simpllist
import kiv.signature.DefNewSig
import kiv.util.Primitive
import kiv.mvmatch.{PatExpr, PatTlseq}
import kiv.parser.Parse
import kiv.printer.Prettyprint.lformat
import kiv.proof.Seq
import kiv.rule.{Namearg, Rulearg}
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail}
import kiv.util.{Hashval, ListFct}
import kiv.tl.Param.{LTLMT, Paramfun, pprimrule, sparam_default}

/**
 * The operators that combine temporal-logic rules (Tlrule, with the options they offer) and rule
 * functions (Tlstate => Tlstate, that apply at once), and the rules made from lemmas.
 */
object OperatorFct {

  type TLRule = Tlrule[Tlseq, Tlseq]

  /* elementary rules */

  val r_abort: Tlrule[Tlseq, Tlseq] = Tlrule(Hashval.hashval_none, "abort", _ => fail)
  val r_seqabort: Tlrule[List[Seq], List[Seq]] = Tlrule(Hashval.hashval_none, "abort", _ => fail)
  val r_skip: Tlrule[Tlseq, Tlseq] = Tlrule(Hashval.hashval_none, "skip", state => List(("skip", () => state)))
  val r_seqskip: Tlrule[List[Seq], List[Seq]] = Tlrule(Hashval.hashval_none, "skip", state => List(("skip", () => state)))

  def rfun_abort[A](state: Tlstate[A]): Tlstate[A] = fail
  def rfun_skip(state: Tlstate[Tlseq]): Tlstate[Tlseq] = state
  def rfun_seqskip(state: Tlstate[List[Seq]]): Tlstate[List[Seq]] = state

  /** The rule argument that names the option chosen, so that a replay takes the same one. */
  def mkruleoption(name: String, arg: Rulearg): Rulearg =
    if (arg.emptyargp) Namearg(name) else arg

  def rulefun_to_rule[A, B](hash: Hashval, name: String, ruf: Tlstate[A] => Tlstate[B]): Tlrule[A, B] =
    Tlrule(hash, name, state => { val res = ruf(state); List((name, () => res)) })

  private def common_hash(h1: Hashval, h2: Hashval): Hashval = Param.hash_none_unless_equal(h1, h2)

  /* alternatives */

  // the options of the first rule that applies
  def r_or2[A, B](rule1: Tlrule[A, B], rule2: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule(common_hash(rule1.r_hash, rule2.r_hash), "",
           state => orl(Genrule.r_test(rule1, state), Genrule.r_test(rule2, state)))

  def rfun_or2[A, B](ruf1: A => B, ruf2: A => B): A => B =
    state => orl(ruf1(state), ruf2(state))

  def r_or1[A, B](rules: List[Tlrule[A, B]]): Tlrule[A, B] =
    if (rules.isEmpty) Tlrule(Hashval.hashval_none, "abort", _ => fail)
    else ListFct.foldr1(r_or2[A, B], rules)

  // Only the rules for the opening operator of the formula (and those for any formula) are tried.
  def r_or(rules: List[Tlrule[Tlseq, Tlseq]]): Tlrule[Tlseq, Tlseq] =
    Tlrule(Hashval.hashval_none, "",
           state => {
             val hash = state.st_obj.tlseq_expr.rw_hash_string_ext
             r_or1(rules.filter(r => r.r_hash == hash || r.r_hash == Hashval.hashval_none)).r_func(state)
           })

  def hrfun_or(hrufs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    state => {
      val hash = state.st_obj.tlseq_expr.rw_hash_string_ext
      val rufs = hrufs.filter(hr => hr._1 == hash || hr._1 == Hashval.hashval_none).map(_._2)
      rufs.foldRight((_: Tlstate[Tlseq]) => fail: Tlstate[Tlseq])(rfun_or2[Tlstate[Tlseq], Tlstate[Tlseq]])(state)
    }

  def r_or_testexpr(tst: Expr => Boolean, rules: List[Tlrule[Tlseq, Tlseq]]): Tlrule[Tlseq, Tlseq] =
    Genrule.r_add_tlseqexpr_test(tst, r_or(rules))

  def rfun_or_testexpr(tst: Expr => Boolean, rufs: List[Tlstate[Tlseq] => Tlstate[Tlseq]]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    Genrule.rfun_add_tlseqexpr_test(tst, rufs.foldRight((_: Tlstate[Tlseq]) => fail: Tlstate[Tlseq])(rfun_or2[Tlstate[Tlseq], Tlstate[Tlseq]]))

  // all options of all rules that apply, in the order of the list
  def r_list[A, B](rules: List[Tlrule[A, B]]): Tlrule[A, B] =
    Tlrule(Hashval.hashval_none, "",
           state => {
             val opts = rules.flatMap(rule => orl(rule.r_func(state), Nil))
             if (opts.isEmpty) fail else opts
           })

  // one of the given rules, each offered under the name of its formula
  def r_choose[A, B](ruleswithfmas: List[(Tlrule[A, B], Expr)]): Tlrule[A, B] =
    Tlrule(Hashval.hashval_none, "choose",
           state => {
             val opts = ruleswithfmas.flatMap { case (rule, fma) =>
               orl(Genrule.r_test(rule, state).map(opt => (lformat("~A", fma), opt._2)), Nil) }
             if (opts.isEmpty) fail else opts
           })

  def r_opt[A](rule: Tlrule[A, A]): Tlrule[A, A] =
    Tlrule(rule.r_hash, rule.r_name,
           state => orl(Genrule.r_test(rule, state), List((rule.r_name, () => state))))

  def rfun_opt[A](ruf: A => A): A => A = state => orl(ruf(state), state)

  /* sequences */

  // the results of the first rule on which the second applies, with the options of the second;
  // fails where there are none
  private def then_opts[B, C](opts: List[(String, () => Tlstate[B])], rule2: Tlrule[B, C],
                                 keepname: Boolean): List[(String, () => Tlstate[C])] = {
    val res = opts.flatMap(opt => orl(Genrule.r_test(rule2, opt._2()).map(opt2 => (if (keepname) opt._1 else opt2._1, opt2._2)), Nil))
    if (res.isEmpty) fail else res
  }

  // the second rule works on each result of the first and must apply there
  def r_seq2[A, B, C](rule1: Tlrule[A, B], rule2: Tlrule[B, C]): Tlrule[A, C] =
    Tlrule(rule1.r_hash, "", state => then_opts(Genrule.r_test(rule1, state), rule2, false))

  def rfun_seq2[A, B, C](ruf1: A => B, ruf2: B => C): A => C = state => ruf2(ruf1(state))

  def r_seq[A](rules: List[Tlrule[A, A]]): Tlrule[A, A] = ListFct.foldr1(r_seq2[A, A, A], rules)

  def rfun_seq[A](rufs: List[A => A]): A => A = ListFct.foldr1(rfun_seq2[A, A, A], rufs)

  // like r_seq2, keeping the first rule's name: the second rule post-processes its results
  def r_post2[A, B](rule1: Tlrule[A, B], rule2: Tlrule[B, B]): Tlrule[A, B] =
    Tlrule(rule1.r_hash, rule1.r_name, state => then_opts(Genrule.r_test(rule1, state), rule2, true))

  def rfun_post2[A, B](ruf1: A => B, ruf2: B => B): A => B = state => ruf2(ruf1(state))

  def r_post_lazy[A, B](rule1: Tlrule[A, B], rule2_f: () => Tlrule[B, B]): Tlrule[A, B] =
    Tlrule(rule1.r_hash, rule1.r_name, state => then_opts(Genrule.r_test(rule1, state), rule2_f(), true))

  def rfun_post_lazy[A, B](ruf1: A => B, ruf2_f: () => B => B): A => B = state => ruf2_f()(ruf1(state))

  // the first rule prepares the state for the second where it applies
  def r_pre2[A](rule1: Tlrule[A, A], rule2: Tlrule[A, A]): Tlrule[A, A] =
    Tlrule(rule2.r_hash, rule2.r_name,
           state => orl(r_seq2(rule1, rule2).r_func(state), Genrule.r_test(rule2, state)))

  def rfun_pre2[A, B](ruf1: A => A, ruf2: A => B): A => B =
    state => orl(ruf2(ruf1(state)), ruf2(state))

  // the second rule is applied where it can, after the first, or instead of it
  def r_try2[A](rule1: Tlrule[A, A], rule2: Tlrule[A, A]): Tlrule[A, A] =
    Tlrule(common_hash(rule1.r_hash, rule2.r_hash), "",
           state => orl(Genrule.r_test(rule1, state).map(opt =>
                          (opt._1, () => { val st1 = opt._2(); orl(Genrule.r_apply(rule2, st1), st1) })),
                        Genrule.r_test(rule2, state)))

  def rfun_try2[A](ruf1: A => A, ruf2: A => A): A => A =
    state => orl({ val st1 = ruf1(state); orl(ruf2(st1), st1) }, ruf2(state))

  def r_try[A](rules: List[Tlrule[A, A]]): Tlrule[A, A] = ListFct.foldr1(r_try2[A], rules)

  // the rule applied as often as it applies, at least once
  def r_plus[A](rule: Tlrule[A, A]): Tlrule[A, A] =
    Tlrule(rule.r_hash, rule.r_name,
           state => Genrule.r_test(rule, state).map(opt => (opt._1, () => iterate(rule, opt._2()))))

  private def iterate[A](rule: Tlrule[A, A], state: Tlstate[A]): Tlstate[A] = {
    var st = state
    var go = true
    while (go) orl({ st = Genrule.r_apply(rule, st); () }, { go = false; () })
    st
  }

  def rfun_plus[A](ruf: A => A): A => A =
    state => {
      var st = ruf(state)
      var go = true
      while (go) orl({ st = ruf(st); () }, { go = false; () })
      st
    }

  /* rules from lemmas */

  def parsed_patexpr(lem: String): PatExpr = Parse.parse_patexpr(lem)

  // (equivalence, left side, right side) of a lemma
  private def lem_sides(name: String, lem: PatExpr): (Boolean, PatExpr, PatExpr) =
    if (lem.patequivp) (true, lem.patfma1, lem.patfma2)
    else if (lem.patimpp) (false, lem.patfma1, lem.patfma2)
    else print_error_anyfail(lformat("Illegal lemma \"~A\": ~A is neither an equivalence nor an implication", name, lem))

  /**
   * The rule of lemma lhs <-> rhs rewrites lhs to rhs. Lemma lhs -> rhs rewrites lhs to rhs where
   * the formula may be weakened (weakenp 1) and rhs to lhs where it may be strengthened
   * (weakenp 0).
   */
  def primr_pmlem(name: String, lem: PatExpr, param: Paramfun): Primtlrule[Tlseq, Tlseq, LTLMT] = {
    val (equivp, lhs, rhs) = lem_sides(name, lem)
    val envmv = GlobalSig.envmv
    val forward = pprimrule(name, PatTlseq(envmv, lhs), PatTlseq(envmv, rhs), param)
    if (equivp) forward
    else {
      val backward = pprimrule(name, PatTlseq(envmv, rhs), PatTlseq(envmv, lhs), param)
      def dir(state: Tlstate[Tlseq]) =
        if (state.st_weakenp == 1) forward else if (state.st_weakenp == 0) backward else fail
      Primtlrule[Tlseq, Tlseq, LTLMT](name,
        state => dir(state).primr_testfunc(state),
        (state, mtst) => dir(state).primr_appfunc(state, mtst),
        common_hash(forward.primr_hash, backward.primr_hash))
    }
  }

  def primr_mlem(name: String, lem: PatExpr): Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem(name, lem, sparam_default)

  /**
   * Lemma cond -> (lhs <-> rhs): the rule of (lhs <-> rhs), applicable where ruf turns the
   * condition, in the environment of the formula, into true.
   */
  def primr_pmlem_pre(name: String, lem: PatExpr, param: Paramfun,
                      ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Primtlrule[Tlseq, Tlseq, LTLMT] = {
    if (!lem.patimpp) print_error_anyfail(lformat("Illegal lemma \"~A\": ~A has no precondition", name, lem))
    val cond = lem.patfma1
    val rule = primr_pmlem(name, lem.patfma2, param)
    Primtlrule[Tlseq, Tlseq, LTLMT](name,
      state => {
        val complete = rule.primr_testfunc(state)
        val mtst = complete()
        val condst = ruf(mtst.setSt_obj(Tlseq(state.st_obj.tlseq_env, cond.apply_patmatch(mtst.st_obj))))
        if (!condst.st_obj.tlseq_expr.truep) fail
        () => condst.setSt_obj(mtst.st_obj)
      },
      rule.primr_appfunc,
      rule.primr_hash)
  }

  def primr_mlem_pre(name: String, lem: PatExpr,
                     ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem_pre(name, lem, sparam_default, ruf)

  /* rules from the lemmas of the theorem base and the formulas of the context */

  // The substitution for vars that makes pat equal to obj, extending su: case classes match part
  // by part, lists element by element, everything else by equality.
  private def lem_match(vars: List[Xov], pat: Any, obj: Any, su: Map[Xov, Expr]): Option[Map[Xov, Expr]] =
    (pat, obj) match {
      case (x: Xov, t: Expr) if vars.contains(x) =>
        su.get(x) match {
          case Some(t0) => if (t0 == t) Some(su) else None
          case None => if (x.typ == t.typ) Some(su + (x -> t)) else None
        }
      case (ps: List[_], os: List[_]) =>
        if (ps.length != os.length) None
        else ps.zip(os).foldLeft(Option(su))((acc, po) => acc.flatMap(lem_match(vars, po._1, po._2, _)))
      case (p: Product, o: Product) if p.getClass == o.getClass && p.productArity == o.productArity && p.productArity > 0 =>
        p.productIterator.zip(o.productIterator).foldLeft(Option(su))((acc, po) => acc.flatMap(lem_match(vars, po._1, po._2, _)))
      case _ => if (pat == obj) Some(su) else None
    }

  /**
   * The rule of lemma lhs -> rhs (or lhs <-> rhs, or just rhs) whose variables vars may be
   * instantiated: where the formula may be weakened (weakenp 1), an instance of lhs becomes the
   * instance of rhs; where it may be strengthened (weakenp 0), an instance of rhs becomes that of
   * lhs; an equivalence rewrites lhs to rhs everywhere. The variables that the match leaves open
   * get new names.
   */
  def primr_lem_vars(name: String, lem: Expr, vars: List[Xov]): Primtlrule[Tlseq, Tlseq, InstandRXvl] = {
    val (equivp, lhs, rhs) =
      if (lem.equivp) (true, lem.fma1, lem.fma2)
      else if (lem.impp) (false, lem.fma1, lem.fma2)
      else (false, GlobalSig.true_op: Expr, lem)
    def sides(state: Tlstate[Tlseq]): (Expr, Expr) =
      if (equivp || state.st_weakenp == 1) (lhs, rhs)
      else if (state.st_weakenp == 0) (rhs, lhs)
      else fail
    Primtlrule[Tlseq, Tlseq, InstandRXvl](name,
      state => {
        val (from, to) = sides(state)
        val xpr = state.st_obj.tlseq_expr
        val su = lem_match(vars, from, xpr, Map()).getOrElse(fail)
        val open = to.free.filter(x => vars.contains(x) && !su.contains(x))
        val forbs = Primitive.detunion_eq(state.st_allvars, Primitive.detunion_eq(xpr.allvars, lem.allvars))
        val fresh = DefNewSig.new_xov_list(open, Nil, forbs, true)
        InstandRXvl(Instlist(su ++ open.zip(fresh), Map()), fresh)
      },
      (state, inst) => {
        val (_, to) = sides(state)
        val (xs, ts) = inst.theinst.subst.toList.unzip
        state.setSt_obj(Tlseq(state.st_obj.tlseq_env, if (xs.isEmpty) to else to.subst(xs, ts, false, false)))
      },
      Hashval.hashval_none)
  }

  def primr_lem(name: String, lem: Expr): Primtlrule[Tlseq, Tlseq, InstandRXvl] =
    primr_lem_vars(name, lem, lem.free)

  /** A formula of the context used as a lemma: its variables are those of the goal. */
  def r_ctxtlem(name: String, psi: Expr): Tlrule[Tlseq, Tlseq] =
    Genrule.primrule_to_rule(primr_lem_vars(name, psi, Nil))

  // the tuple equations (t1, ..., tn) = (s1, ..., sn) in a formula
  private def tupleeqs(xpr: Expr): List[Expr] =
    if (xpr.is_tupleeq) List(xpr)
    else xpr.factors.flatMap {
      case e: Expr => tupleeqs(e)
      case l: List[_] => l.collect { case e: Expr => e }.flatMap(tupleeqs)
      case _ => Nil
    }

  /** A tuple equation in the formula becomes the equations of its components. */
  val primr_expandtuple: Primtlrule[Tlseq, Tlseq, InstandRXvl] =
    Primtlrule[Tlseq, Tlseq, InstandRXvl]("expand tuple",
      state => {
        if (tupleeqs(state.st_obj.tlseq_expr).isEmpty) fail
        InstandRXvl(Instlist(Map(), Map()), Nil)
      },
      (state, _) => {
        val Tlseq(env, xpr) = state.st_obj
        val tupeq = tupleeqs(xpr).head
        val coneq = Exprfuns.mk_con_equation(tupeq.term1.termlist, tupeq.term2.termlist)
        state.setSt_obj(Tlseq(env, xpr.subst_term_even_in_prog(tupeq, coneq, Simpllist.null_acilist)._1))
      },
      Hashval.hashval_none)
}
