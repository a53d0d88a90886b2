package kiv.dataasm.refinement

import kiv.expr.{All, Diae, Ex, ExceptionSpecification, Expr, Sdiae, Xov}
import kiv.expr.Exprfuns.mkeq
import kiv.expr.FormulaFct
import kiv.expr.FormulaFct.{mk_equation, mk_t_f_con, mk_t_f_conjunction}
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Apl, Fpl, Opdeclaration0, Procdecl, Prog, Skip}
import kiv.prog.ProgConstrs.{mkapl, mkcall}
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.signature.DefNewSig.new_xov_list
import kiv.spec.{Morphism, Theorem, Varren}
import kiv.util.{Primitive, Typeerror}
import kiv.util.Primitive.detunionfold_eq

trait RecoveryPO {
  this: RefinementPOs =>

  // export/abstract = A

  private val aCrashSpec = exportSpec.crash

  /**
   * When synced is being introduced, A's crash is taken without its domain.
   */
  private lazy val aCrashPred =
    if (aCrashSpec.introducingsynced) aCrashSpec.getCrashWithoutDomain
    else aCrashSpec.getCrashWithDomain

  /**
   * This is None when no recovery proc is given or none is found in the declaration list.
   */
  private lazy val aRecovery: Option[Opdeclaration0] = aCrashSpec.recoveryproc
    .flatMap(proc => exportSpec.decllist.find(_.declprocdecl.proc == proc.proc))

  // import/concrete = C

  private val cCrashSpec = importSpec.crash

  /**
   * C's crash is conjoined with every submachine's crash, all with domain. With no submachines it
   * is just C's own crash.
   */
  private lazy val cCrashPred =
      mk_t_f_conjunction(cCrashSpec.getCrashWithDomain :: importSpec.submachines.map(m => m.crash.getCrashWithDomain))

  private lazy val cRecovery: Option[Opdeclaration0] = cCrashSpec.recoveryproc
    .flatMap(proc => importSpec.decllist.find(_.declprocdecl.proc == proc.proc))

  /**
   * This is None without a recovery proc. genRecoveryPO then uses true, making the failed-recovery
   * branch vacuous.
   */
  private lazy val cRecoveryRestr: Option[Expr] = cCrashSpec.recoveryproc.map(_.restriction)

  // ************************************************************************************************
  // ************************************************************************************************
  // ************************************************************************************************
  // This section defines whether we should use a more intuitive but technically wrong formalization
  // of failed recovery, where we don't allow for further crashes during recovery
  private val STRONG_FAILED_RECOVERY_CONDITION = true
  // ************************************************************************************************
  // ************************************************************************************************
  // ************************************************************************************************

  /*
   * Generates (if necessary) a PO for recovery.
   *
   * The PO has the following shape:
   *
   *
   * crash_C, crash restriction, abstraction, synced, invariants_A, invariants_C (before crash),
   * refEqs, inEqs
   * |- <C : recovery>
   *   restriction_C --> \exists state_A : (CrashA & <A : RecA>(abstraction & postEqs))
   *   &
   *   !restriction_C --> (failed recovery condition)
   *
   * Specific details:
   * - The input of the abstract and concrete recovery calls is identified.
   * - The reference and output parameters of the recovery calls are identified.
   *
   * For the introducedsynced flag we assume throughout this method that it has the same value
   * in both ASMs.
   */
  protected def genRecoveryPO(state: RefinementState, cInstSynced: Expr): List[Theorem] =
    // No PO is made unless A defines a crash. C's crash definition is not checked here.
    if (!aCrashSpec.crashDefined) Nil else {
      // This must run before the cRecovery.get below: it throws unless both recoveries are
      // declared or neither is.
      checkRecoveryDeclarations()

      val (inEqs, cRecCall, aRecCall, refEqs, outEqs) =
        // Without recovery procedures both calls are Skip and there are no equations, so the PO
        // only checks crash and abstraction.
        if (aRecovery.isEmpty)
          (Nil, Skip, Skip, Nil, Nil)
        else {
          // get the procedure declarations of both recovery operations
          val aRecDecl: Procdecl = aRecovery.get.declprocdecl
          val cRecDecl: Procdecl = cRecovery.get.declprocdecl

          // check the recovery params and return the expanded (all) recovery params where the lambda candidates have been replaced (to have same names)
          val (aRecFpl, cRecFpl) = checkRecoveryParameters(aRecDecl.fpl, cRecDecl.fpl, state)

          // create input equalities
          val inputEqs = buildRecoveryInputEqs(aRecFpl, cRecFpl, state)

          // create the actual parameter lists of both calls
          val (cRecApl, aRecApl, aNewRefVars, aNewOutVars) = buildRecoveryCallApls(cRecFpl, aRecFpl, state)

          // create procedure calls
          val cCall: Prog = state.replLambdaVarsC(mkcall(cRecDecl.proc, cRecApl))
          // The lambda vars of A here are renamed again to the after-crash state in
          // buildAbstractCrashTraceRestrT.
          val aCall: Prog = state.replLambdaVarsA(mkcall(aRecDecl.proc, aRecApl))

          // create equations for the reference/output parameters, which hold after the crash
          val refEqs0 = buildRecoveryRefOutEqs(cRecApl.avarparams, aNewRefVars, state)
          val outEqs0 = buildRecoveryRefOutEqs(cRecApl.aoutparams, aNewOutVars, state)

          (inputEqs, cCall, aCall, refEqs0, outEqs0)
        }
      // ************************************************************************************************
      // create (new) vars for the states before the crash
      // ************************************************************************************************

      val forbidden = Primitive.detunionfold_eq(state.cLambdaVars, state.aLambdaVars, (refEqs ::: outEqs).flatMap(x => x.free))
      val aStateBeforeCrash = new_xov_list(state.aLambdaVars, forbidden, forbidden, false)
      // C's before-crash vars also avoid A's freshly chosen ones, so the two lists never share a
      // name.
      val cStateBeforeCrash = new_xov_list(state.cLambdaVars, forbidden ::: aStateBeforeCrash, forbidden ::: aStateBeforeCrash, false)

      // ************************************************************************************************
      // create rest of the first order postcondition in the abstract machine. This states that if
      //   we did recover successfully, then there _exists_ a trace in the abstract machine.
      //   There are two cases: (A) successfull and (B) failed recovery
      // ************************************************************************************************

      val cRecRestrCondition = state.replLambdaVarsC(cRecoveryRestr.getOrElse(GlobalSig.true_op))
      // (A) (successfull recovery)


      val aPostRestrT = buildAbstractCrashTraceRestrT(cRecRestrCondition, aRecCall, refEqs ::: outEqs, aStateBeforeCrash, state)

      // (B) (the recovery has failed, meaning that the crash didn't even happen)
      val aPostRestrF =
        // In the strong variant, aRecCall and the ref/out equations are not used for the failed
        // case.
        if(!STRONG_FAILED_RECOVERY_CONDITION)
          buildAbstractCrashTraceRestrF(cRecRestrCondition, aRecCall, refEqs ::: outEqs, state)
        else
          buildAbstractCrashTraceRestrFStrong(cRecRestrCondition, cStateBeforeCrash, state)

      // combined postcondition
      val combRecProgFma = Sdiae(cRecCall, mk_t_f_con(aPostRestrT, aPostRestrF), ExceptionSpecification.default_dia)
      val crashPreconds = buildCrashRecPreconditions(cInstSynced, aStateBeforeCrash, cStateBeforeCrash, state)

      // Only refEqs and inEqs go into the antecedent. outEqs appear only in the postcondition of
      // the successful case.
      val obligationSeq = mkseq(crashPreconds ::: refEqs ::: inEqs, List(combRecProgFma))
      List(Theorem("recovery", static_seq(obligationSeq), Nil, ""))
    }

  private def checkRecoveryDeclarations(): Unit = {
    // A recovery whose precondition is not true is rejected with a Typeerror.
    if (aRecovery.isDefined && !aRecovery.get.pre.truep)
      throw Typeerror(List(xformat("Precondition of recovery procedure ~A of export ASM is not true.", aRecovery.get.declprocdecl.proc), "Dynamic type error in RefinementPOs.genRecoveryPO."))

    if (cRecovery.isDefined && !cRecovery.get.pre.truep)
      throw Typeerror(List(xformat("Precondition of recovery procedure ~A of import ASM is not true.", cRecovery.get.declprocdecl.proc), "Dynamic type error in RefinementPOs.genRecoveryPO."))

    if (aRecovery.isDefined != cRecovery.isDefined)
      throw Typeerror(List("Either both or none of the ASMs must declare a recovery operation.", "Dynamic type error in RefinementPOs.genRecoveryPO."))
  }

  /*
* Check the parameters of the recovery procedures.
*
* The params may have the same names, not necc. same order
*
* Lambda candidates do not have to be identified, only same number and type in input/ref/out parameters.
* Lambda candidates do not appear in the parameters provided as arguments.
*
* Returns: All params of the recovery procedures (with replaced lambda candidates)
* */
  private def checkRecoveryParameters(aRecFpl: Fpl, cRecFpl: Fpl, state: RefinementState): (Fpl, Fpl) = {

    // State vars are left out of every comparison, since they are not passed as real arguments.
    val aExcludedParams = state.aStateVars
    val cExcludedParams = state.cStateVars

    // check value parameters
    val aValueParamTypes = Primitive.detdifference_eq(aRecFpl.fvalueparams, aExcludedParams).map(p => p.typ)
    val cValueParamTypes = Primitive.detdifference_eq(cRecFpl.fvalueparams, cExcludedParams).map(p => p.typ)
    // Types are compared as ordered lists, so non-state params must agree in type position by
    // position, not just as a multiset.
    if (aValueParamTypes != cValueParamTypes)
      // This is only called when both recoveries are declared, so these .get calls succeed.
      throw Typeerror(List(xformat("Different types in input parameters of mapped recovery procedures ~A -> ~A (~A vs. ~A).", aRecovery.get.declprocdecl.proc.procsym, cRecovery.get.declprocdecl.proc.procsym, aValueParamTypes, cValueParamTypes),
        "Dynamic type error in RefinementPOs.genRecoveryPO."))

    // check reference parameters
    val aRefParamTypes = Primitive.detdifference_eq(aRecFpl.fvarparams, aExcludedParams).map(p => p.typ)
    val cRefParamTypes = Primitive.detdifference_eq(cRecFpl.fvarparams, cExcludedParams).map(p => p.typ)
    if (aRefParamTypes != cRefParamTypes)
      throw Typeerror(List(xformat("Different types in reference parameters of mapped recovery procedures ~A -> ~A (~A vs. ~A).", aRecovery.get.declprocdecl.proc.procsym, cRecovery.get.declprocdecl.proc.procsym, aRefParamTypes, cRefParamTypes),
        "Dynamic type error in RefinementPOs.genRecoveryPO."))

    // check output parameters
    val aOutParamTypes = Primitive.detdifference_eq(aRecFpl.foutparams, aExcludedParams).map(p => p.typ)
    val cOutParamTypes = Primitive.detdifference_eq(cRecFpl.foutparams, cExcludedParams).map(p => p.typ)
    if (aOutParamTypes != cOutParamTypes)
      throw Typeerror(List(xformat("Different types in output parameters of mapped recovery procedures ~A -> ~A (~A vs. ~A).", aRecovery.get.declprocdecl.proc.procsym, cRecovery.get.declprocdecl.proc.procsym, aOutParamTypes, cOutParamTypes),
        "Dynamic type error in RefinementPOs.genRecoveryPO."))

    // rename lambda candidates in ASMa, since they appear as non-state
    val aReplRecFpl = {
      // here we always use A's state var, not lambda candidate, i.e. existing state var will be used
      val aNonStateParams = Primitive.detdifference_eq(aRecFpl.allparams, state.aStateVars)
      // Only A's non-state params that clash with C's state vars are renamed. Params that are A
      // state vars keep their names.
      val aNonStateClashes = Primitive.detintersection_eq(aNonStateParams, state.cStateVars)

      // if there are not name clashes, there is no morphism
      if (aNonStateClashes.isEmpty) aRecFpl
      else {
        // Fresh names avoid all state vars and both original param lists.
        val aForbidden = Primitive.detunionfold_eq(state.allStateVars, aRecFpl.allparams, cRecFpl.allparams)
        // guess vars which are not in [allStateVars, aParams, cParams] (note that we don't discriminate here...)
        val aReplVars = DefNewSig.new_xov_list(aNonStateClashes, aForbidden, aForbidden, false)
        val aVarrens = aNonStateClashes.zip(aReplVars).map({ case (v, r) => Varren(v, r) })
        aRecFpl.ap_morphism(Morphism(aVarrens))
      }
    }

    // rename lambda candidates in ASMC, since they appear as state
    val cReplRecFpl: Fpl = {
      // here we always use C's lambda candidate, no state var
      val cNonStateParams = Primitive.detdifference_eq(cRecFpl.allparams, state.cStateVars)
      val cNonStateClashes = Primitive.detintersection_eq(cNonStateParams, state.aStateVars)

      // if there are not name clashes, there is no morphism
      if (cNonStateClashes.isEmpty) cRecFpl
      else {
        // This uses A's already renamed params, so C's fresh names also avoid the names just given
        // to A. That is why A is renamed first.
        val cForbidden = Primitive.detunionfold_eq(state.allStateVars, aReplRecFpl.allparams, cRecFpl.allparams)
        // guess vars which are not in [allStateVars, aParams, cParams]
        val cReplVars = DefNewSig.new_xov_list(cNonStateClashes, cForbidden, cForbidden, false)
        val cVarrens = cNonStateClashes.zip(cReplVars).map({ case (v, r) => Varren(v, r) })
        cRecFpl.ap_morphism(Morphism(cVarrens))
      }
    }

    (aReplRecFpl, cReplRecFpl)
  }

  /*
   * Construct list of equations e_A == e_C where
   * - e_A is an input of the A recovery and e_C is the corresponding input of the C recovery
   *
   * Hence the inputs must match.
   */
  private def buildRecoveryInputEqs(aRecFpl: Fpl, cRecFpl: Fpl, state: RefinementState): List[Expr] = {

    val aNonStateInputs = Primitive.detdifference_eq(aRecFpl.fvalueparams, state.aStateVars)
    val cNonStateInputs = Primitive.detdifference_eq(cRecFpl.fvalueparams, state.cStateVars)
    // Inputs pair by position, so (x, y) in A and (x, z) in C give only y = z. The zip never drops
    // a param, since the type check forces equal counts.
    aNonStateInputs.zip(cNonStateInputs).collect {
      case (i1, i2) if i1 != i2 => mkeq(i1, i2) // don't create vacuous equations
    }
  }

  /*
   * build call applications for the ASM recovery calls
   *
   * For C the formal parameters are used directly as actual parameters.
   *
   * For A each reference/output param that is not a state var of A is replaced by a new var;
   * state vars of A are kept.
   * */
  private def buildRecoveryCallApls(cRecFpl: Fpl, aRecFpl: Fpl, state: RefinementState): (Apl, Apl, List[Xov], List[Xov]) = {

    // only create apl for C
    val cRecApl = mkapl(cRecFpl.fvalueparams, cRecFpl.fvarparams, cRecFpl.foutparams)

    // variables the new params of ASMa must avoid
    val forbiddenVars: List[Xov] = detunionfold_eq(
      state.allStateVars,
      state.aLambdaVars,
      state.cLambdaVars,
      cRecFpl.allparams,
      aRecFpl.fvalueparams)

    // value params are not replaced (they have no influence on the postcond of the abstract machine)
    val toReplVarparams = aRecFpl.fvarparams.filterNot(flv => state.aStateVars.contains(flv))
    // A state vars stay, so the abstract call updates A's state directly. Only non-state ref/out
    // params get fresh names that the equations can refer to.
    val toReplOutparams = aRecFpl.foutparams.filterNot(fov => state.aStateVars.contains(fov))

    val replVarparams = DefNewSig.new_xov_list(toReplVarparams, forbiddenVars, forbiddenVars, false)
    // Out replacements also avoid the ref replacements, so the two fresh lists never share a name.
    val replOutparams = DefNewSig.new_xov_list(toReplOutparams, forbiddenVars ++ replVarparams, forbiddenVars ++ replVarparams, false)

    // replace the params which are not in the state vars of A
    val aVarParams = aRecFpl.fvarparams.map(_.repl_xov(toReplVarparams, replVarparams))
    val aOutParams = aRecFpl.foutparams.map(_.repl_xov(toReplOutparams, replOutparams))

    val aRecApl = mkapl(aRecFpl.fvalueparams, aVarParams, aOutParams) // recreate prog

    (cRecApl, aRecApl, replVarparams, replOutparams)
  }

  /*
   * create equations for the reference/output parameters, which hold after the crash
   * */
  private def buildRecoveryRefOutEqs(cParams: List[Expr], aEqParams: List[Expr], state: RefinementState): List[Expr] = {
    // C state vars are dropped, and the rest pair up by position with A's fresh vars. The counts
    // match because checkRecoveryParameters compared the same non-state lists.
    val cEqParams = Primitive.detdifference_eq(cParams, state.cStateVars)
    mk_equation(cEqParams, aEqParams)
  }

  /*
   * builds: restr_C --> Ex. aStateAfterCrash: CrashA(aStateBeforeCrash, aStateAfterCrash) & <A:RecA>(abstraction[aStateAfterCrash] & postEqs)
   *
   * We use the CrashA formula since if we crash while recovering we continue recovering in the next epoch (i.e. no further crashes)
   * Formally, the last crash then sees an execution  ...<A:a;path> CrashA; <A:RecA<(final>
   * thus, we can collapse everything into ... <A:a; Rec; path>(final) using CrashA
   * */
  private def buildAbstractCrashTraceRestrT(cRestrCondition: Expr, aRecCall: Prog, postEqs: List[Expr], aStateBeforeCrash: List[Xov], state: RefinementState): Expr = {
     // create new post state A (Q)

    val forbidden: List[Xov] = aStateBeforeCrash ::: postEqs.flatMap(_.free)
    // The after-crash state is fresh static vars, distinct from the before-crash vars and from
    // everything in the post equations.
    val aStateAfterCrash = DefNewSig.new_static_xov_list(state.aLambdaVars, specVars, forbidden)

    // The abstraction is required in the after-crash A state, not in the current lambda vars.
    val absSubst = state.abstraction.subst(state.aLambdaVars, aStateAfterCrash, false, false)
    val tracePost = mk_t_f_conjunction(absSubst :: postEqs)

    val aRecTrace =
      // With no recovery procedure the call is Skip, and the postcondition is stated without a
      // diamond.
      if (aRecCall.skipp) tracePost
      else Diae(aRecCall.repl(state.aLambdaVars, aStateAfterCrash, true), tracePost, ExceptionSpecification.default_dia)

    // replold moves the pre-state variables to the before-crash vars and subst moves the current
    // ones to the after-crash vars, so CrashA relates exactly those two states.
    val aCrash = aCrashPred.replold(state.sStateVarsNoTid, aStateBeforeCrash).subst(state.sStateVarsNoTid, aStateAfterCrash, false, false)
    FormulaFct.mk_t_f_imp(
      cRestrCondition,
      Ex(aStateAfterCrash,
        mk_t_f_con(aCrash, aRecTrace)))
  }

  /* build failed recovery precondition in A
   *
   * Since the crash may happen arbitrarly in the <C: path_C> we have to ensure that
   * we can crash from the beginning:
   *
   *   !restr_C --> All aStateAfterCrash. <A:RecA>(aStateAfterCrash = aState & postEqs)
   *
   * Problem: This postcondition is too weak. Actually we only are allowed to crash in C are the beginning.
   * During recovery, we are not allowed to crash again (since any crash in C must be captured by an (nested) abstract crash
   * in A, but there is no abstract crash during recovery!). Hence, the only allowed behaviour is to recover
   * without further crashes if recovery crashed itself we run into a failed recovery.
   */
  private def buildAbstractCrashTraceRestrF(cRestrCondition: Expr, aRecCall: Prog, postEqs: List[Expr], state: RefinementState): Expr = {
    // create new post state A
    val forbidden = detunionfold_eq(aRecCall.vars, state.cLambdaVars, state.aLambdaVars, postEqs.flatMap(fma => fma.free))
    // All-quantified after-crash vars must avoid the call's own vars as well as both lambda lists.
    val aStateAfterCrash = DefNewSig.new_static_xov_list(state.aLambdaVars, specVars, forbidden)

    // create equations to map the old state (before %aCall) to the new one (after %aCall) (aState_pre = aState_post)
    val aStateEqs = FormulaFct.mk_equation(aStateAfterCrash, state.aLambdaVars)

    val tracePost = mk_t_f_conjunction(aStateEqs ::: postEqs)
    val aRecTrace =
      if (aRecCall.skipp) tracePost
      else Diae(aRecCall, tracePost, ExceptionSpecification.default_dia)

    FormulaFct.mk_t_f_imp(
      FormulaFct.mk_t_f_neg(cRestrCondition),
      All(aStateAfterCrash, aRecTrace))
  }

  /* build failed recovery precondition in C (prestate must be equivalent to poststate)
   * This is the strong alternative to the weak constraint of the above method since we explicitly
   * forbit further crashes during recovery */
  private def buildAbstractCrashTraceRestrFStrong(cRestrCondition: Expr, cStateBeforeCrash: List[Xov], state: RefinementState): Expr = {
    // A failed recovery must leave a C state reachable from the before-crash state by C's crash
    // predicate. No abstract recovery run is needed.
    val cCrash = state.replLambdaVarsC(cCrashPred.replold(state.cStateVarsNoTid, cStateBeforeCrash))
    FormulaFct.mk_t_f_imp(
      FormulaFct.mk_t_f_neg(cRestrCondition),
      cCrash
    )
  }

  /*
   * The precondition for the crash recovery contains the following parts:
   * - The (instantiated) invariants of A and C
   * - The abstraction relation and the synced predicate of C
   * - The crash predicate of C
   * - The crash restriction
   *
   * Note that the state variables are replaced by the (new) before-crash-vars. Otherwise
   * we cannot define the PO (cf. genRecoveryPO)
   */
  private def buildCrashRecPreconditions(cInstSynced: Expr, aStateBeforeCrash: List[Xov], cStateBeforeCrash: List[Xov], state: RefinementState): List[Expr] = {
    // replace both lambda candidate vars (i.e. C and A) with their designated state var from the state before crash
    val fullAbstraction = state.abstraction :: cInstSynced :: state.aInstInvs ::: state.cInstInvs

    // The A lambda vars and then the C lambda vars are mapped by position onto the concatenated
    // before-crash lists, so both lists must keep this order.
    val fullAbstractionBeforeCrash = fullAbstraction.map(_.subst(state.aLambdaVars ::: state.cLambdaVars, aStateBeforeCrash ::: cStateBeforeCrash, false, false))
    // only replace the lambda candidates in C of the crash pred, since there might also be spec. vars (cf. replLambdaVarsC)
    val cCrash = state.replLambdaVarsC(cCrashPred.replold(state.cStateVarsNoTid, cStateBeforeCrash))

    // precondition of crash in C:
    val crashRestr = crashRestriction.map(_.repl(state.cLambdaVars, cStateBeforeCrash, true))
    // With no crash restriction, nothing is added for it.
    cCrash :: crashRestr.toList ::: fullAbstractionBeforeCrash
  }

}
