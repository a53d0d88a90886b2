/*
 * Decides whether a conditional rewrite or forward rule may fire for a match that has already been
 * found. It does this by finding instantiations for the rule's extra variables and proving the
 * rule's side conditions against the current sequent environment. Rewrite tests return the
 * extra-variable instantiation with the type matcher, or (null, null) on rejection; forward tests
 * return the forwarded formula or null. Every test runs acmatchrec against side conditions taken
 * from env_strseq. When a congruence closure env_cc exists, side conditions are split into an AC
 * part, which is matched, and a CC part, which is checked in the closure. env_used is copied
 * before a test and restored with writeback on most failure paths.
 */
package kiv.rewrite

import kiv.congruence.{Congruence, ConstOrder}
import kiv.congruence.CongruenceDevUtils._
import kiv.expr.{Expr, FormulaPattern, Xov, TyOv, Type}
import kiv.instantiation.Substlist
import kiv.printer.Prettyprint._
import kiv.signature.GlobalSig
import kiv.simplifier._
import kiv.util.GlobalOptions


object TestSideConditions {

  /**
   * The message parameters of these helpers are by-name, so the message string is built only when
   * the matching GlobalSimpOpts debug flag is on.
   */
  @inline
  private def log(message: => String): Unit =
    if (GlobalSimpOpts.simp_debug_conds_print) println(message)

  @inline
  private def logFailed(message: => String): Unit =
    if (GlobalSimpOpts.simp_debug_conds_print || GlobalSimpOpts.simp_debug_conds_failed) println(message)

  @inline
  private def logRec(message: => String): Unit =
    if (GlobalSimpOpts.simp_debug_conds_rec) println(message)

  @inline
  private def logFwd(message: => String): Unit =
    if (GlobalSimpOpts.simp_debug_fwdconds_print) println(message)

  @inline
  private def logFwdFailed(message: => String): Unit =
    if (GlobalSimpOpts.simp_debug_fwdconds_print || GlobalSimpOpts.simp_debug_fwdconds_failed) println(message)

  @inline
  private def logFwdRec(message: => String): Unit =
    if (GlobalSimpOpts.simp_debug_fwdconds_rec) println(message)

  /** Check whether the instantiation of the rewrite rule would introduce a cyclic match */
  private def inducesCyclicMatch(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], isFullMatch: Boolean, simp: Predsimpl): Boolean = {
    // Applies both the term substitution and the type substitution, so that binding sides can be
    // compared structurally after instantiation.
    def inst(t: Expr): Expr = t.inst_expr(subst, tysubst, true, false)

    // cyclicmatch holds the bindings recorded for a cyclic match and whether that match needed
    // extravars. None, or a flag that differs from isFullMatch, means the match is accepted
    // without checking.
    simp.cyclicmatch match {
      /* If there is a cyclic match, the result depends on (i) whether extravars are needed and (ii) whether the
       * side conditions were checked with a full match (or modulo AC). The bindings are only checked if either
       * (isFullMatch && needs_extravars) or (!isFullMatch && !needs_extravars). */
      case Some((bindings, needs_extravars)) if needs_extravars == isFullMatch =>
        // The match is cyclic only if every binding pair becomes equal under the substitution. For
        // example, with binding (x, f(y)) and subst x->a, y->b, the sides give a and f(b), which
        // differ, so the result is false.
        if (!bindings.forall { case (x, t) => inst(x) == inst(t) })
          false
        else {
          // When GlobalOptions.runningUnderJenkins is set, the warning is suppressed, but the
          // match is still rejected.
          if (!GlobalOptions.runningUnderJenkins) {
            // Splits the map into parallel variable and term lists, because Substlist is built
            // from two lists.
            val (suvarlist, sutermlist) = subst.toList.unzip
            System.err.println(s"Warning: Rejecting cyclic rewrite of ${xpp(simp.csimprule.thecsimpseq)} with ${xpp(new Substlist(suvarlist, sutermlist))}")
          }
          true
        }

      case _ =>
        false
    }
  }

  /**
   * Returns true only if forbiddenextravarsinst is set and its instantiation equals extravarsInst
   * as a list, so element order matters. For example, forbidden [g(x)] with x->c rejects the
   * instantiation [g(c)] but accepts [c].
   */
  private def areExtraVariablesForbidden(simp: Predsimpl, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], extravarsInst: List[Expr]): Boolean =
    if (simp.forbiddenextravarsinst.isEmpty) {
      false
    } else {
      val forbidden_extravars_inst = simp.forbiddenextravarsinst.get.map(_.inst_expr(subst, tysubst, true, false))
      if (forbidden_extravars_inst != extravarsInst) {
        false
      } else {
        val (suvarlist, sutermlist) = subst.toList.unzip
        // The printed substitution puts the extra variables in front of the matched variables so
        // that the whole rejected instantiation is shown.
        if (!GlobalOptions.runningUnderJenkins) System.err.println(xformat("Warning: Rejecting cyclic rewrite of ~A with [~{~A~^, ~} -> ~{~A~^, ~}]", simp.csimprule.thecsimpseq,
          simp.extravarlist ::: suvarlist, extravarsInst ::: sutermlist))
        true
      }
    }

  /**
   * Instantiates the CC-part side conditions with a candidate matcher and decides them in the
   * environment's congruence closure. Any rules the closure relies on are recorded once each
   * through pushUsedRuleOnce.
   */
  private def checkSideCondsWithCC(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], sideConds: SideConds, expenv: SimpExpEnv): Boolean = {
    // Instantiate the CC side conditions and check them against the congruence closure of the environment
    val instSideCondsCC = sideConds.map(_.inst_expr(subst, tysubst, true, false))
    val sideCondsFulfilled = expenv.env_cc.get.checkSideConds(instSideCondsCC, expenv.env_used.ccUtils.constantsMap,
      expenv.env_used.pushUsedRuleOnce)

    // Rebuilds a congruence closure from scratch out of env_strseq and checks the same conditions
    // in it. The block yields false, after printing both closures, when its answer differs from
    // the incremental closure's answer.
    assertCC({
      logCC("Testing against fresh CC")
      val freshCC = Congruence.build(SideConds.from(expenv.env_strseq), expenv.env_used.ccUtils.constantsMap,
        registerRule = expenv.env_used.pushUsedRuleOnce)
      if (sideCondsFulfilled != freshCC.checkSideConds(instSideCondsCC,
        expenv.env_used.ccUtils.constantsMap, expenv.env_used.pushUsedRuleOnce)) {
        println("env strseq:\n" + expenv.env_strseq)
        println("freshCC:\n" + freshCC)
        println("envCC:\n" + expenv.env_cc.get)
        println("instSideConds: " + instSideCondsCC)
        false
      } else {
        true
      }
    }, s"Existing: $sideCondsFulfilled, Fresh: ${!sideCondsFulfilled}")

    // The answer always comes from the existing env_cc; the fresh closure serves only for
    // comparison.
    sideCondsFulfilled
  }

  /**
   * Tests side conditions by matching alone, with no recursive simplifier call. It returns
   * (extravars instantiation, type matcher), or (null, null) when the conditions cannot be
   * matched, the match is cyclic or forbidden, or delta_comp fails in a DL-program context.
   */
  def testRewriteSideCondsNoRecCall(simp: Predsimpl, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], sideConds: SideConds, extravars: List[Xov], expenv: SimpExpEnv): (List[Expr], Map[TyOv, Type]) = {
    // This precheck uses only the rule's initial match, so isFullMatch is false. The callbacks
    // below re-check each complete matcher with isFullMatch = true.
    if (inducesCyclicMatch(subst, tysubst, isFullMatch = false, simp)) return (null, null)

    // Snapshot of the used-rule environment; writeback(save_usedenv) undoes rules recorded by a
    // failed matching attempt.
    val save_usedenv = expenv.env_used.copy()
    // In this method the level only selects between the normal and the recursive log channel.
    val notmaxlevel = expenv.env_level < GlobalSimpOpts.simp_maxlevel

    if (notmaxlevel) log("Sidenc for " + xpp(simp.csimprule)) else logRec("Sidenc(rec) for " + xpp(simp.csimprule))

    if (expenv.env_cc.isDefined) {
      logCC("Testing side conditions with CC")
      // We have two procedures for finding an instantiation for the extravars. The faster CC check checks if
      // there is an AC match s.t. the CC conditions holds (but the instantiation for extravars can contain
      // free variables, e.g. x + c = f(y_new) is "assigned" true by CC and therefore no extravars inst is found).
      // Hence, we also try the old approach via acmatch, taking the side conditions into account.
      val (sideCondsAC, sideCondsCC) = simp.splitSideConds
      // Matches the AC side conditions against the environment. The callback accepts a candidate
      // only if it is not cyclic and all CC side conditions hold under its matcher. The result is
      // a triple of the instantiated formula, the extravars instantiation and the AC match.
      val res = GlobalSig.true_op.acmatchrec(expenv.env_used, subst, tysubst, sideCondsAC,
        extravars, SideConds.from(expenv.env_strseq), simp.csimprule.thecsimpseq,
        (_, acimatch) =>
          (!inducesCyclicMatch(acimatch.matcher, acimatch.tymatcher, isFullMatch = true, simp))
            && checkSideCondsWithCC(acimatch.matcher, acimatch.tymatcher, sideCondsCC, expenv))

      if (res.isDefined) {
        val (_, extravarsinst, acimatch) = res.get
        // delta_comp is consulted only when env_dlprogp is set. If it fails, or the instantiation
        // is forbidden, control falls through to the plain matching below instead of returning.
        if (!expenv.env_dlprogp || delta_comp(subst, acimatch.tymatcher, extravars, extravarsinst, simp, expenv)) {
          // Check if the used extra variable replacement triggered a full AC match before
          if (!areExtraVariablesForbidden(simp, subst, tysubst, extravarsinst)) {
            logCC("TEST SUCCESSFUL!")
            return (extravarsinst, acimatch.tymatcher)
          }

          if (notmaxlevel) log("Sidenc (cyclic!) for " + xpp(simp.csimprule) + " failed") else
            logRec("Sidenc(rec cyclic!) for " + xpp(simp.csimprule) + " failed")
        }
      } else {
        logCC("TEST FAILED!")
        // When assertions are enabled, a CC failure does not return here. The plain matching below
        // then runs, and its success is reported through the assertCC block further down.
        if (!enableAssertions) { expenv.env_used.writeback(save_usedenv); return (null, null) }
      }
    }

    // Plain matching of all side conditions without CC. Only the cyclic-match filter is applied to
    // candidates.
    val optres = GlobalSig.true_op.acmatchrec(expenv.env_used, subst, tysubst, sideConds, extravars,
      SideConds.from(expenv.env_strseq), simp.csimprule.thecsimpseq, (_, acimatch) =>
        !inducesCyclicMatch(acimatch.matcher, acimatch.tymatcher, isFullMatch = true, simp))
    // instvars stays null when nothing matched. Because || short-circuits, delta_comp is never
    // reached with that null; && binds tighter than ||.
    val instvars = if (optres.isEmpty) null else optres.get._2
    if (optres.isEmpty || expenv.env_dlprogp && !delta_comp(subst, tysubst, extravars, instvars, simp, expenv)) {
      expenv.env_used.writeback(save_usedenv)
      if (notmaxlevel) log("Sidenc for " + xpp(simp.csimprule) + " failed")
      else logRec("Sidenc(rec) for " + xpp(simp.csimprule) + " failed")
      return (null, null)
    }

    // Check if the used extra variable replacement triggered a full AC match before
    if (areExtraVariablesForbidden(simp, subst, tysubst, instvars)) {
      if (notmaxlevel) log("Sidenc (cyclic!) for " + xpp(simp.csimprule) + " failed")
      else logRec("Sidenc(rec cyclic!) for " + xpp(simp.csimprule) + " failed")

      return (null, null)
    } else {
      if (notmaxlevel) log("Sidenc for " + xpp(simp.csimprule) + " succeeded") else
        logRec("Sidenc(rec) for " + xpp(simp.csimprule) + " succeeded")
    }

    // Reaching this point with env_cc defined means the CC attempt did not return a result while
    // plain matching succeeded. The block prints diagnostics and yields false, so assertCC is
    // given a failing condition.
    if (expenv.env_cc.isDefined) assertCC({
      val acimatch = optres.get._3
      val instSideConds = sideConds.map(_.inst_expr(acimatch.matcher, acimatch.tymatcher, true, false))
      println("TODO(AB): CC TEST FAILED, BUT SUCCEEDED WITHOUT!")
      println("env_structseq: " + expenv.env_strseq)
      println("rewrite rule: " + simp.csimprule.thecsimpseq)
      println("AC side conds: " + simp.splitSideConds._1)
      println("CC side conds: " + simp.splitSideConds._2)
      println("extravars: " + extravars + ", inst: " + instvars)
      println("Inst SideConditions: " + instSideConds)
      println("Env CC: " + expenv.env_cc.get)
      println("instvars: " + instvars)
      println("optres: " + optres.get._3)
      expenv.env_cc.get.checkSideConds(instSideConds, expenv.env_used.ccUtils.constantsMap, expenv.env_used.pushUsedRuleOnce)
      false
    }, "CC failed but succeeded without.")
    (instvars, optres.get._3.tymatcher)
  }

  /**
   * Dispatches to the CC or non-CC variant depending on whether the environment carries a
   * congruence closure.
   */
  def testRewriteSideCondsWithRecCall(simp: Predsimpl, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], sideConds: SideConds, condlistp: List[Expr],
                              extravars: List[Xov], expenv: SimpExpEnv): (List[Expr], Map[TyOv, Type]) =
    if (expenv.env_cc.isDefined) testRewriteSideCondsWithRecCallWithCC(simp, subst, tysubst, sideConds, condlistp, extravars, expenv)
    else testRewriteSideCondsWithRecCallNoCC(simp, subst, tysubst, sideConds, condlistp, extravars, expenv)

  /** Without CCAC this method is used to test side conditions with rewrite */
  private def testRewriteSideCondsWithRecCallNoCC(simp: Predsimpl, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                                  sideConds: SideConds, condlistp: List[Expr], extravars: List[Xov],
                                                  expenv: SimpExpEnv): (List[Expr], Map[TyOv, Type]) = {
    if (inducesCyclicMatch(subst, tysubst, isFullMatch = false, simp)) return (null, null)

    val save_usedenv = expenv.env_used.copy()
    // Recursive simplification of leftover conditions is allowed only while both the simplifier
    // level and the condition-nesting level are below their limits.
    val notmaxlevel =
      expenv.env_level < GlobalSimpOpts.simp_maxlevel && expenv.env_conds_level < GlobalSimpOpts.maxconds_level
    // Computed once and reused by both branches as the facts that side conditions are matched
    // against.
    val env_sideconds = SideConds.from(expenv.env_strseq)

    if (notmaxlevel) {
      log("Sidec for " + xpp(simp.csimprule))
      // Folds condlistp into a left-nested conjunction, so [c1, c2, c3] becomes Con(Con(c1, c2),
      // c3). condlistp.head requires the list to be non-empty. Matching this conjunction yields
      // condit, the instantiated conditions, together with the extravars instantiation.
      val condit_instvars_tysubst = condlistp.tail.foldLeft(condlistp.head)(FormulaPattern.Con(_, _)).
        acmatchrec(expenv.env_used, subst, tysubst, sideConds, extravars, env_sideconds, simp.csimprule.thecsimpseq,
          (_, acimatch) => !inducesCyclicMatch(acimatch.matcher, acimatch.tymatcher, isFullMatch = true, simp))
      if (condit_instvars_tysubst.isEmpty ||
        (expenv.env_dlprogp && !delta_comp(subst, tysubst, extravars, condit_instvars_tysubst.get._2, simp, expenv))) {
        expenv.env_used.writeback(save_usedenv)
        log("Sidec(m) for " + simp.csimprule + " failed")
        return (null, null)
      }
      val (condit, instvars, acimatch) = condit_instvars_tysubst.get

      // Check if the used extra variable replacement triggered a full AC match before
      if (areExtraVariablesForbidden(simp, subst, tysubst, instvars)) {
        log("Sidec (cyclic!) for " + xpp(simp.csimprule) + " failed")
        return (null, null)
      }

      // When condit is literally true or false, the outcome is settled without calling the
      // simplifier.
      val expr1 =
        if (condit == GlobalSig.true_op || condit == GlobalSig.false_op) condit
        else
          try {
            log("begin sidefma test " + xpp(condit) + " for rule " + xpp(simp))
            // Simplifies the instantiated conditions with the environment's antecedent equations.
            // Only a result of exactly true_op counts as proven.
            val res = expenv.setSucInvnoDiscNoFirstround.simplify_expr0_check(condit, expenv.env_strseq.anteqs)
            log("end sidefma test " + xpp(condit))
            res
          } catch {
            // env_used is restored before the exception is rethrown, so the caller sees it as it
            // was before the test.
            case e: Throwable =>
              expenv.env_used.writeback(save_usedenv)
              throw e
          }

      if (expr1 == GlobalSig.true_op) {
        log("Sidecp for " + xpp(simp.csimprule) + " succeeded")
        // On success, rules recorded while proving the conditions are kept. alreadyforwarded and
        // first_round are reset to the snapshot, so the nested simplification does not change
        // them.
        expenv.env_used.alreadyforwarded = save_usedenv.alreadyforwarded
        expenv.env_used.first_round = save_usedenv.first_round
        (instvars, acimatch.tymatcher)
      } else {
        logFailed("Sidecp for " + xpp(simp.csimprule) + " failed")
        expenv.env_used.writeback(save_usedenv)
        (null, null)
      }
    } else {
      // At the level limit no simplifier call is made. The rule's conditions are added to the side
      // conditions and must be matched directly against the environment.
      logRec("Sidec(rec) for " + simp.csimprule)
      val sideCondsFull = sideConds ::: SideConds.from(condlistp)
      val res = GlobalSig.true_op.acmatchrec(expenv.env_used, subst, tysubst, sideCondsFull, extravars,
        env_sideconds, simp.csimprule.thecsimpseq, (_, acimatch) =>
          !inducesCyclicMatch(acimatch.matcher, acimatch.tymatcher, isFullMatch = true, simp))
      if (res.isEmpty) {
        logRec("Sidec(rec) for " + xpp(simp.csimprule) + " failed")
        expenv.env_used.writeback(save_usedenv)
        return (null, null)
      } else {
        logRec("Sidec(rec) for " + xpp(simp.csimprule) + " succeeded")
        (res.get._2, res.get._3.tymatcher)
      }
    }
  }

  /** With CCAC this method is used to test side conditions with rewrite */
  private def testRewriteSideCondsWithRecCallWithCC(simp: Predsimpl, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                                                    sideConds: SideConds, condlistp: List[Expr], extravars: List[Xov],
                                                    expenv: SimpExpEnv): (List[Expr], Map[TyOv, Type]) = {
    if (inducesCyclicMatch(subst, tysubst, isFullMatch = false, simp)) return (null, null)

    val save_usedenv = expenv.env_used.copy()
    val notmaxlevel =
      expenv.env_level < GlobalSimpOpts.simp_maxlevel && expenv.env_conds_level < GlobalSimpOpts.maxconds_level
    val env_sideconds = SideConds.from(expenv.env_strseq)

    if (notmaxlevel) {
      log("Sidec for " + xpp(simp.csimprule))

      // The AC side conditions are matched, the CC side conditions are checked with the congruence closure
      val (sideCondsAC, sideCondsCC) = simp.splitSideConds
      // Same shape as the non-CC variant, except that only the AC side conditions are matched and
      // each candidate must also pass the CC side conditions in the closure.
      val condit_instvars_tysubst = condlistp.tail.foldLeft(condlistp.head)(FormulaPattern.Con(_, _)).
        acmatchrec(expenv.env_used, subst, tysubst, sideCondsAC, extravars, env_sideconds, simp.csimprule.thecsimpseq,
          (_, acimatch) => (!inducesCyclicMatch(acimatch.matcher, acimatch.tymatcher, isFullMatch = true, simp)) &&
            checkSideCondsWithCC(acimatch.matcher, acimatch.tymatcher, sideCondsCC, expenv))

      if (condit_instvars_tysubst.isEmpty ||
        (expenv.env_dlprogp && !delta_comp(subst, tysubst, extravars, condit_instvars_tysubst.get._2, simp, expenv))) {
        expenv.env_used.writeback(save_usedenv)
        log("Sidec(m) for " + simp.csimprule + " failed")
        return (null, null)
      }
      val (condit, instvars, acimatch) = condit_instvars_tysubst.get

      // Check if the used extra variable replacement triggered a full AC match before
      if (areExtraVariablesForbidden(simp, acimatch.matcher, acimatch.tymatcher, instvars)) {
        log("Sidec (cyclic!) for " + xpp(simp.csimprule) + " failed")
        return (null, null)
      }

      val constantsMap = expenv.env_used.ccUtils.constantsMap
      val expr1 =
        // Checks run cheapest first. A literal false, or a condit congruent to false in the
        // closure, fails. A literal true, or a condit whose conjuncts all hold in the closure,
        // succeeds. For example, a < b ∧ b < c is split into two conjuncts and both must hold.
        // Only otherwise is the simplifier called.
        if (condit == GlobalSig.false_op) {
          GlobalSig.false_op
        } else if (expenv.env_cc.get.isCongruent(condit, GlobalSig.false_op, ConstOrder.get(constantsMap),
          expenv.env_used.pushUsedRuleOnce)) {
          GlobalSig.false_op
        } else if (condit == GlobalSig.true_op || expenv.env_cc.get.checkSideConds(SideConds.fromConds(condit.split_conjunction),
          constantsMap, expenv.env_used.pushUsedRuleOnce)) {
          GlobalSig.true_op
        } else {
          try {
            log("begin sidefma test " + xpp(condit) + " for rule " + xpp(simp))
            val res = expenv.setSucInvnoDiscNoFirstround.simplify_expr0_check(condit, expenv.env_strseq.anteqs)
            log("end sidefma test " + xpp(condit))
            res
          } catch {
            case e: Throwable =>
              expenv.env_used.writeback(save_usedenv)
              throw e
          }
        }

      if (expr1 == GlobalSig.true_op) {
        log("Sidecp for " + xpp(simp.csimprule) + " succeeded")
        expenv.env_used.alreadyforwarded = save_usedenv.alreadyforwarded
        expenv.env_used.first_round = save_usedenv.first_round
        (instvars, acimatch.tymatcher)
      } else {
        logFailed("Sidecp for " + xpp(simp.csimprule) + " failed")
        expenv.env_used.writeback(save_usedenv)
        (null, null)
      }
    } else {
      logRec("Sidec(rec) for " + simp.csimprule)
      val (sideCondsAC, sideCondsCC) = simp.splitSideConds
      // At the level limit the rule's conditions join the CC part, so they are decided in the
      // closure rather than matched syntactically.
      val sideCondsCCFull = sideCondsCC ::: SideConds.from(condlistp)

      val res = GlobalSig.true_op.acmatchrec(expenv.env_used, subst, tysubst, sideCondsAC, extravars, env_sideconds,
        simp.csimprule.thecsimpseq, (_, acimatch) =>
          (!inducesCyclicMatch(acimatch.matcher, acimatch.tymatcher, isFullMatch = true, simp)) &&
            checkSideCondsWithCC(acimatch.matcher, acimatch.tymatcher, sideCondsCCFull, expenv))
      if (res.isEmpty) {
        logRec("Sidec(rec) for " + xpp(simp.csimprule) + " failed")
        expenv.env_used.writeback(save_usedenv)
        return (null, null)
      } else {
        logRec("Sidec(rec) for " + xpp(simp.csimprule) + " succeeded")
        (res.get._2, res.get._3.tymatcher)
      }
    }
  }

  /**
   * Extends subst with the extravars zipped against instvars; zip stops at the shorter list. With
   * this it instantiates both predsimplfma and predcomplexfma. The result is true only if the
   * environment reports both instantiated expressions as defined in the program.
   */
  def delta_comp(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], extravars: List[Xov], instvars: List[Expr], simp: Anysimpl, expenv: SimpExpEnv):Boolean ={
    val subst0 = subst ++ (extravars zip instvars).toMap
    val inst_simpl= simp.predsimplfma.inst(subst0, tysubst, false, false)
    val inst_complex= simp.predcomplexfma.inst(subst0, tysubst, false, false)

    expenv.is_defined_expr_in_program(inst_complex) && expenv.is_defined_expr_in_program(inst_simpl)

  }

  /**
   * Returns false as soon as any matched term fails ok_to_forwardp, and prints the first such term
   * unless running under Jenkins. An empty substitution passes.
   */
  private def matchOkToForward(subst: Map[Xov, Expr]): Boolean = {
    val notok = subst.values.find(tau => !tau.ok_to_forwardp)
    if (notok.nonEmpty) {
      if (!GlobalOptions.runningUnderJenkins) {
        System.err.println("Not forwarding " + notok.get)
      }
      return false
    }
    true
  }

  /**
   * Forward counterpart of testRewriteSideCondsNoRecCall. It returns the instantiated target
   * formula to be added as a new fact, or null when matching fails, the match is not forwardable,
   * or the result is a trivial equation.
   */
  def testForwardSideCondsNoRec(rule: Csimprule, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], targetfmap: Expr,
                                sideConds: SideConds, expenv: SimpExpEnv, simp: Forwardsimpl): Expr = {
    val notmaxlevel = expenv.env_level < GlobalSimpOpts.simp_maxlevel

    if (notmaxlevel) logFwd("Fwdnc for " + xpp(simp.csimprule)) else
      logFwdRec("Fwdnc(rec) for " + xpp(simp.csimprule))
    // do not apply forward simplification to violate restriction on allowed terms
    if (!matchOkToForward(subst)) {
      if (notmaxlevel) log("Fwdnc for " + xpp(simp.csimprule) + " failed")
      else logRec("Fwdnc(rec) for " + xpp(simp.csimprule) + " failed")
      return null
    }
    val save_usedenv = expenv.env_used.copy()
    // Read once before matching, so every candidate is compared against the facts forwarded up to
    // this call.
    val already_forwarded = expenv.env_used.alreadyforwarded

    val res =
      if (expenv.env_cc.isDefined) {
        val (sideCondsAC, sideCondsCC) = simp.splitSideConds
        // A candidate is dropped if its instantiated formula equals an already forwarded fact
        // modulo AC; this stops the same fact from being forwarded again.
        val resCC = targetfmap.acmatchrec(expenv.env_used, subst, tysubst, sideCondsAC, Nil,
          SideConds.from(expenv.env_strseq), simp.csimprule.thecsimpseq, (inst_phi, acimatch) =>
            (!already_forwarded.exists(inst_phi.eql_mod_ac)) &&
              checkSideCondsWithCC(acimatch.matcher, acimatch.tymatcher, sideCondsCC, expenv))
        // Sanity check: matching with the full side conditions must not succeed where the CC match failed
        if (resCC.isEmpty && targetfmap.acmatchrec(expenv.env_used, subst, tysubst, sideConds, Nil,
          SideConds.from(expenv.env_strseq), simp.csimprule.thecsimpseq, (inst_phi, _) =>
            !already_forwarded.exists(inst_phi.eql_mod_ac)).nonEmpty) {
          println("Help!")
          assert(false)
        }
        resCC
      } else {
        targetfmap.acmatchrec(expenv.env_used, subst, tysubst, sideConds, Nil,
          SideConds.from(expenv.env_strseq), simp.csimprule.thecsimpseq,
          (inst_phi, _) => !already_forwarded.exists(inst_phi.eql_mod_ac))
      }

    if (res.isEmpty) {
      expenv.env_used.writeback(save_usedenv)
      if (notmaxlevel) log("Fwdnc for " + xpp(simp.csimprule) + " failed")
      else log("Fwdnc(rec) for " + xpp(simp.csimprule) + " failed")
      return null
    }

    val forwardedfma = res.get._1

    // An equation or equivalence whose two sides are identical adds no information, so it is not
    // forwarded.
    if (forwardedfma.eqp || forwardedfma.equivp) {
      val term1 = forwardedfma.term1
      val term2 = forwardedfma.term2
      if (term1 == term2) {
        if (notmaxlevel) {
          log("Fwdnc for " + xpp(simp.csimprule) + " did not forward " + xpp(forwardedfma))
        } else {
          logRec("Fwdnc for " + simp.csimprule + "did not forward " + xpp(forwardedfma))
        }
        return null
      }
    }

    // On success the rule is recorded as a Csimpforward use. The formula is prepended to
    // alreadyforwarded so that later forward tests skip it.
    val ru = new Csimpforward(rule.thecsimpseq)
    expenv.env_used.pushUsedRule(ru)
    expenv.env_used.alreadyforwarded = res.get._1 :: expenv.env_used.alreadyforwarded
    if (notmaxlevel) log("Fwdnc for " + xpp(simp.csimprule) + "forwards " + xpp(forwardedfma))
    if (!notmaxlevel) logRec("Fwdnc for " + simp.csimprule + "forwards " + xpp(forwardedfma))

    forwardedfma
  }

  /**
   * Forward test for rules with conditions that may need recursive simplification; it delegates to
   * the CC variant when env_cc is defined.
   */
  def testForwardSideCondsWithRec(rule: Csimprule, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], targetfmap: Expr,
                                  condlistp: List[Expr], sideConds: SideConds, expenv: SimpExpEnv, simp: Forwardsimpl): Expr =
    if (expenv.env_cc.isDefined) testForwardSideCondsWithRecWithCC(rule, subst, tysubst, targetfmap, condlistp, sideConds, expenv, simp)
    else {
  val notmaxlevel = expenv.env_level < GlobalSimpOpts.simp_maxlevel && expenv.env_conds_level < GlobalSimpOpts.maxconds_level
  if (notmaxlevel) {
    log("Fwdnc for " + xpp(simp.csimprule))
  } else {
    logRec("Fwdnc(rec) for " + xpp(simp.csimprule))
  }
  // do not apply forward simplification to violate restriction on allowed terms
  if (!matchOkToForward(subst)) {
    if (notmaxlevel) log("Fwdnc for " + xpp(simp.csimprule) + " failed")
    else log("Fwdnc(rec) for " + xpp(simp.csimprule) + " failed")
    return null
  }

  val already_forwarded = expenv.env_used.alreadyforwarded
    if (notmaxlevel) {
      // Conjoins the target formula with the folded conditions, so that a single match
      // instantiates both. fma1 of the result is the forwarded formula and fma2 is the
      // instantiated conditions. condlistp must be non-empty.
      val Phi_prime = FormulaPattern.Con(targetfmap, condlistp.tail.foldLeft(condlistp.head)(FormulaPattern.Con(_, _)))
      val mfma_mcondinst_tysubst = Phi_prime.acmatchrec(expenv.env_used, subst, tysubst, sideConds, Nil,
        SideConds.from(expenv.env_strseq), simp.csimprule.thecsimpseq,
        (inst_phi, _) => !already_forwarded.exists(y => inst_phi.fma1.eql_mod_ac(y)))
      if (mfma_mcondinst_tysubst.isEmpty) {
        log("Fwdnc for " + xpp(simp.csimprule) + " failed")
        return null
      }

      // The snapshot is taken after matching, so writeback on failure keeps what the match itself
      // recorded and undoes only the simplifier's work.
      val save_usedenv = expenv.env_used.copy()

      val mfma_mcond = mfma_mcondinst_tysubst.get._1
      val condit = mfma_mcond.fma2

      // Literal true or false settles the conditions directly; anything else goes to the
      // simplifier, and only exactly true_op counts as proven.
      val expr1 =
        if (condit == GlobalSig.false_op) GlobalSig.false_op
        else if (condit == GlobalSig.true_op) GlobalSig.true_op
        else {
          log("begin fwd test " + xpp(condit) + " for rule " + xpp(simp))
          val res = expenv.setSucInvnoDiscNoFirstround.simplify_expr0_check(condit, expenv.env_strseq.anteqs)
          log("end fwd test " + xpp(condit) + " for rule " + xpp(simp))
          res
        }

      if (expr1 == GlobalSig.true_op) {
        val forwardedfma = mfma_mcond.fma1
        if (forwardedfma.eqp || forwardedfma.equivp) {
          val term1 = forwardedfma.term1
          val term2 = forwardedfma.term2
          if (term1 == term2) {
            log("Fwdc for " + xpp(simp.csimprule) + "did not forward " + xpp(forwardedfma))
            return null
          }
        }
        val ru = new Csimpforward(rule.thecsimpseq)
        expenv.env_used.pushUsedRule(ru)
        expenv.env_used.alreadyforwarded = mfma_mcond.fma1 :: expenv.env_used.alreadyforwarded

        // first_round is restored from the snapshot, while alreadyforwarded keeps the newly added
        // formula.
        expenv.env_used.first_round = save_usedenv.first_round
        log("Fwdc for " + xpp(simp.csimprule) + "forwards " + xpp(forwardedfma))
        forwardedfma
      }
      else {
        logFwdFailed("Fwdc for " + xpp(simp.csimprule) + " failed")
        expenv.env_used.writeback(save_usedenv)
        null
      }
    }
    else {
      // At the level limit the conditions come from simp.conditionlist rather than condlistp and
      // are matched together with the side conditions. No snapshot is taken in this branch.
      val sideCondsFull = sideConds ::: SideConds.from(simp.conditionlist)
      val res = targetfmap.acmatchrec(expenv.env_used, subst, tysubst, sideCondsFull, Nil,
        SideConds.from(expenv.env_strseq), simp.csimprule.thecsimpseq,
        (inst_phi, _) => !already_forwarded.exists(inst_phi.eql_mod_ac))
      if (res.isEmpty) return null
      val forwardedfma = res.get._1
      if (forwardedfma.eqp || forwardedfma.equivp) {
        val term1 = forwardedfma.term1
        val term2 = forwardedfma.term2
        if (term1 == term2) {
          logFwdRec("Fwdc(rec) for " + xpp(simp.csimprule) + "did not forward" + xpp(forwardedfma))
          return null
        }
      }
      val ru = new Csimpforward(rule.thecsimpseq)
      expenv.env_used.pushUsedRule(ru)
      expenv.env_used.alreadyforwarded = forwardedfma :: expenv.env_used.alreadyforwarded
      logFwdRec("Fwdc(rec) for " + xpp(simp.csimprule) + " forwarded " + xpp(forwardedfma))
      forwardedfma
    }
  }

  /**
   * CC variant of testForwardSideCondsWithRec: the AC side conditions are matched, while the CC
   * side conditions and the rule's conditions are decided in the congruence closure wherever
   * possible.
   */
  def testForwardSideCondsWithRecWithCC(rule: Csimprule, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], targetfmap: Expr,
                                        condlistp: List[Expr], sideConds: SideConds, expenv: SimpExpEnv, simp: Forwardsimpl): Expr = {
  val notmaxlevel = expenv.env_level < GlobalSimpOpts.simp_maxlevel && expenv.env_conds_level < GlobalSimpOpts.maxconds_level
  if (notmaxlevel) {
    log("Fwdnc for " + xpp(simp.csimprule))
  } else {
    logRec("Fwdnc(rec) for " + xpp(simp.csimprule))
  }
  // do not apply forward simplification to violate restriction on allowed terms
  if (!matchOkToForward(subst)) {
    if (notmaxlevel) log("Fwdnc for " + xpp(simp.csimprule) + " failed")
    else log("Fwdnc(rec) for " + xpp(simp.csimprule) + " failed")
    return null
  }

  val already_forwarded = expenv.env_used.alreadyforwarded
    if (notmaxlevel) {
      val (sideCondsAC, sideCondsCC) = simp.splitSideConds
      val Phi_prime = FormulaPattern.Con(targetfmap, condlistp.tail.foldLeft(condlistp.head)(FormulaPattern.Con(_, _)))
      val mfma_mcondinst_tysubst = Phi_prime.acmatchrec(expenv.env_used, subst, tysubst, sideCondsAC, Nil,
        SideConds.from(expenv.env_strseq), simp.csimprule.thecsimpseq, (inst_phi, acimatch) =>
          (!already_forwarded.exists(y => inst_phi.fma1.eql_mod_ac(y))) &&
            checkSideCondsWithCC(acimatch.matcher, acimatch.tymatcher, sideCondsCC, expenv))

      if (mfma_mcondinst_tysubst.isEmpty) {
        log("Fwdnc for " + xpp(simp.csimprule) + " failed")
        return null
      }

      val save_usedenv = expenv.env_used.copy()

      val mfma_mcond = mfma_mcondinst_tysubst.get._1
      val condit = mfma_mcond.fma2
      val constantsMap = expenv.env_used.ccUtils.constantsMap

      val expr1 =
        // Order of checks: literal false, condit congruent to false in the closure, literal true,
        // all conjuncts of condit holding in the closure, and only then the simplifier.
        if (condit == GlobalSig.false_op) GlobalSig.false_op
        else if (expenv.env_cc.get.isCongruent(condit, GlobalSig.false_op, ConstOrder.get(constantsMap),
          expenv.env_used.pushUsedRuleOnce)) GlobalSig.false_op
        else if (condit == GlobalSig.true_op) GlobalSig.true_op
        else if (expenv.env_cc.get.checkSideConds(SideConds.fromConds(condit.split_conjunction),
          constantsMap, expenv.env_used.pushUsedRuleOnce)) GlobalSig.true_op
        else {
          log("begin fwd test " + xpp(condit) + " for rule " + xpp(simp))
          val res = expenv.setSucInvnoDiscNoFirstround.simplify_expr0_check(condit, expenv.env_strseq.anteqs)
          log("end fwd test " + xpp(condit) + " for rule " + xpp(simp))
          res
        }

      if (expr1 == GlobalSig.true_op) {
        val forwardedfma = mfma_mcond.fma1
        if (forwardedfma.eqp || forwardedfma.equivp) {
          val term1 = forwardedfma.term1
          val term2 = forwardedfma.term2
          if (term1 == term2) {
            log("Fwdc for " + xpp(simp.csimprule) + "did not forward " + xpp(forwardedfma))
            return null
          }
        }
        val ru = new Csimpforward(rule.thecsimpseq)
        expenv.env_used.pushUsedRule(ru)
        expenv.env_used.alreadyforwarded = mfma_mcond.fma1 :: expenv.env_used.alreadyforwarded

        expenv.env_used.first_round = save_usedenv.first_round
        log("Fwdc for " + xpp(simp.csimprule) + "forwards " + xpp(forwardedfma))
        forwardedfma
      }
      else {
        logFwdFailed("Fwdc for " + xpp(simp.csimprule) + " failed")
        expenv.env_used.writeback(save_usedenv)
        null
      }
    }
    else {
      val (sideCondsAC, sideCondsCC) = simp.splitSideConds
      // At the level limit the rule's conditions are added to the CC part and decided in the
      // closure for each AC candidate.
      val sideCondsCCFull = sideCondsCC ::: SideConds.from(simp.conditionlist)
      val res = targetfmap.acmatchrec(expenv.env_used, subst, tysubst, sideCondsAC, Nil,
        SideConds.from(expenv.env_strseq), simp.csimprule.thecsimpseq, (inst_phi, acimatch) =>
          (!already_forwarded.exists(inst_phi.eql_mod_ac)) &&
            checkSideCondsWithCC(acimatch.matcher, acimatch.tymatcher, sideCondsCCFull, expenv))
      if (res.isEmpty) return null
      val forwardedfma = res.get._1
      if (forwardedfma.eqp || forwardedfma.equivp) {
        val term1 = forwardedfma.term1
        val term2 = forwardedfma.term2
        if (term1 == term2) {
          logFwdRec("Fwdc(rec) for " + xpp(simp.csimprule) + "did not forward" + xpp(forwardedfma))
          return null
        }
      }
      val ru = new Csimpforward(rule.thecsimpseq)
      expenv.env_used.pushUsedRule(ru)
      expenv.env_used.alreadyforwarded = forwardedfma :: expenv.env_used.alreadyforwarded
      logFwdRec("Fwdc(rec) for " + xpp(simp.csimprule) + " forwarded " + xpp(forwardedfma))
      forwardedfma
    }
  }

}
