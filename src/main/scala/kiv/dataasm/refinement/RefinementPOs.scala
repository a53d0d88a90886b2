/*
 * Builds the proof obligations, as a list of named Theorem sequents, for showing that the import
 * (concrete) data ASM refines the export (abstract) one under the abstraction formula.
 * generate_asmrefinement_obligations is the entry point. It removes the recovery mapping, splits
 * the remaining mappings into sequential and concurrent ones, and renames both invariant sets onto
 * the lambda variables. It then concatenates the results of the per-kind generators: refinement,
 * recovery (from RecoveryPO), synced, equivalence and guard. Every sequent except the concurrent
 * refinement ones goes through static_seq with specVars.
 */
package kiv.dataasm.refinement

import kiv.dataasm.Utils.isSinglestep
import kiv.dataasm._
import kiv.expr.FormulaPattern._
import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.prog._
import kiv.proof.{Seq, TreeConstrs}
import kiv.signature._
import kiv.spec._
import kiv.util.{Primitive, Typeerror}
import kiv.util.ScalaExtensions._

/**
 * generates proof obligations for the refinement check between export spec and import spec
 */
class RefinementPOs(val exportSpec: DataASMSpec7, val importSpec:DataASMSpec7, val abstraction:Expr,
                            val expLambdaVars:List[Xov], val impLambdaVars:List[Xov],
                            val internalEquivalence: Option[Expr], val crashRestriction: Option[Expr],
                            val specVars: List[Xov]) extends RecoveryPO {

  /**
   * Makes the specification variables in specVars static in the sequent, via MakeStaticSeq; the
   * sequential, synced, equivalence and guard obligations all pass through here.
   */
  def static_seq(seq: Seq): Seq = {
    MakeStaticSeq.static_seq_specvars(seq, specVars)
  }

   
  /**
   * Builds every obligation for the given mappings; the order of the concatenation at the end is
   * the order of the returned theorems.
   */
  def generate_asmrefinement_obligations(procmappings:List[ProcOrProgMapping]) : List[Theorem] = {
    val refinementState = RefinementState(exportSpec, importSpec, abstraction, expLambdaVars, impLambdaVars)
    val expstatevars = exportSpec.globalFullStateWithoutTid
    val impstatevars = importSpec.globalFullStateWithoutTid
    // A plain concatenation of both state lists, not a union, used as the joint state for the
    // sequential and guard obligations.
    val statevars = exportSpec.globalFullStateWithoutTid ++ importSpec.globalFullStateWithoutTid

    // Computed once and shared by the recovery and synced obligations.
    val synced_cinstpred = calcInstCSynced(importSpec, refinementState)

    /* filter out the recovery procedure mapping */
    val procmappingsWoRecovery: List[ProcOrProgMapping] = procmappings.filter {
      // Drops the mapping whose abstract procedure is the export's recovery procedure; with no
      // recovery procedure, forall on None is true and every ProcMapping is kept.
      case ProcMapping(_, aproc) =>
        exportSpec.crash.recoveryproc.forall(x => x.proc != aproc)
      case _ => true
    }

    // The partition puts mappings whose case yields true into the sequential list. A ProcMapping
    // always counts as sequential once both sides pass their asserts. A ProgMapping is sequential
    // only when the import ASM is sequential or its concrete program is single-step.
    val (sequentialprocmapping, concurrentprocmapping) =
      procmappingsWoRecovery.partition(x => x match {
        case ProcMapping(cproc, aproc) =>
          val cdecl = importSpec.declarationOf(cproc)
          val cprog = cdecl.declprocdecl.prog
          assert(cdecl.decltype.isInstanceOf[InitializationOperation] || importSpec.dataasmtype.isInstanceOf[SequentialDataASM]
              || isSinglestep(cprog), cprog)

          val adecl = exportSpec.declarationOf(aproc)
          val aprog = adecl.declprocdecl.prog
          assert(adecl.decltype.isInstanceOf[InitializationOperation] || exportSpec.dataasmtype.isInstanceOf[SequentialDataASM]
              || isSinglestep(aprog), aprog)
          true
        case ProgMapping(cproc, aprog) =>
          // Unless the export ASM is sequential, the abstract program must be Skip or a parallel
          // assignment, the only shapes concurrentRefinePO accepts.
          assert(exportSpec.dataasmtype.isInstanceOf[SequentialDataASM] || aprog == Skip || aprog.parasgp)
          val cprog = importSpec.declarationOf(cproc).declprocdecl.prog
          importSpec.dataasmtype.isInstanceOf[SequentialDataASM] || isSinglestep(cprog)
        case _: ProcMappingWithLPs =>
          throw Typeerror("Internal error: generate_asmrefinement_obligations is incompatible " +
              "with defined linearization points")
    })

    //rename axioms of both specifications w.r.t. instantiation and new lambda vars
    val aInstInvs = exportSpec.invariants.map(x => x.repl(expstatevars, expLambdaVars, true))
    // Replaces each state variable (thread id excluded) by the lambda variable at the same
    // position, so the invariants speak about the instantiated state.
    val cInstInvs = importSpec.invariants.map(x => x.repl(impstatevars, impLambdaVars, true))

    val seqentialObligations = sequentialRefinePOs(expstatevars, impstatevars, statevars,
          sequentialprocmapping, aInstInvs, cInstInvs)
    val concurrentObligations = concurrentRefinePOs(concurrentprocmapping)

    // Recovery uses the shared refinement state and the synced predicate from calcInstCSynced.
    val recoveryObligation = genRecoveryPO(refinementState, synced_cinstpred)
    val syncedObligation = syncedPO(expstatevars, synced_cinstpred, aInstInvs, cInstInvs)
    val syncedRestrObligation = syncedRestrPO()

    // Equivalence obligations only matter when some operation is mapped to a plain abstract
    // program.
    val hasProgMappings = procmappings.filterType[ProgMapping].nonEmpty
    val eqObligations =
      if (hasProgMappings) {
        eqPOs()
      }
      else Nil
    // Without a user-given equivalence, the default is identity of old and new state. For export
    // state [a, b] it is OldXov(a) = a ∧ OldXov(b) = b, and eqIsDefault suppresses the eq-io
    // obligations.
    val (eq, eqIsDefault: Boolean) = internalEquivalence match {
      case Some(eq) => (eq, false)
      case None => (FormulaFct.mk_t_f_conjunction(exportSpec.globalFullStateWithoutTid.map(x => Eq(OldXov(x), x))), true)
    }
    val eqIoObligations =
      if (hasProgMappings && !eqIsDefault) {
        eqIoPOs(eq)
      }
      else Nil
    val eqPreservedObligations =
      if (hasProgMappings) {
        eqPreservedPOs(eq, procmappings)
      }
      else Nil

    val guardObligations =
      guardPOs(sequentialprocmapping, expstatevars, impstatevars, statevars, aInstInvs, cInstInvs)

    seqentialObligations ++ concurrentObligations ++ recoveryObligation ++ syncedObligation ++
      syncedRestrObligation ++ eqObligations ++ eqIoObligations ++ eqPreservedObligations ++ guardObligations
  }

  /**
    * create instantiated synced predicate for concrete specificaton
    * @return instantiated synced predicate for submachine instances of concrete specification
    */
  private def calcInstCSynced(cSpec: DataASMSpec7, state: RefinementState): Expr = {

    // With no submachines the spec's own synced predicate is used; otherwise only the conjunction
    // of the submachines' synced predicates.
    val fullCSynced =
      if(cSpec.submachines.isEmpty)
        cSpec.crash.syncedpred
      else
        FormulaFct.mk_t_f_conjunction(cSpec.submachines.map(_.crash.syncedpred))
    // Renames the concrete state (thread id excluded) onto the concrete lambda variables.
    val instSynced = state.replLambdaVarsC(fullCSynced)

    instSynced
  }

  /**
   * For each ProgMapping whose abstract program is not Skip, yields "eq-preserved-<name>". From a
   * start state saved in fresh copies state1, the abstract program must be able to reach a state
   * related to that start by eq.
   */
  private def eqPreservedPOs(eq:Expr, procmappings: List[ProcOrProgMapping]): List[Theorem] =
    procmappings.filterType[ProgMapping].flatMap {
      case ProgMapping(_, Skip) => Nil
      case ProgMapping(cproc, aprog) =>
        val name = importSpec.declarationOf(cproc).declname
        val state = exportSpec.globalFullStateWithoutTid
        // Fresh copies avoiding the state names; they hold the start state.
        val state1 = DefNewSig.new_xov_list(state, state, state, false)
        val eqstate = FormulaFct.mk_t_f_conjunction(state zip state1 map (Eq.apply _).tupled)
        // Puts state1 where eq reads the old state, so the postcondition compares the final state
        // with the saved start.
        val eq1 = eq.replold(state, state1)
        List(Theorem("eq-preserved-" + name,
          static_seq(Seq(List(eqstate), List(Sdiae(aprog, eq1, ExceptionSpecification.default_dia)))), Nil, ""))
    }

  /**
   * One "eq-io-<name>" obligation per interface procedure of the export spec. It states that a
   * call from a state and a call from an eq-related state produce the same non-state outputs, with
   * final states related by eq.
   */
  private def eqIoPOs(eq:Expr): List[Theorem] =
    (for(aproc <- exportSpec.interface) yield {
      val adecl = exportSpec.declarationOf(aproc)
      val fpl = adecl.declprocdecl.fpl

      val state = exportSpec.globalFullStateWithoutTid
      // refout are the parameters that are not state variables, i.e. the visible inputs and
      // outputs.
      val refout = Primitive.detdifference_eq(fpl.allparams, state)
      val forbs1 = state ++ fpl.allparams
      // Each new name list also avoids the earlier ones, so state1, state2 and refout1 never
      // clash.
      val state1 = DefNewSig.new_xov_list(state, forbs1, forbs1, false)
      val forbs2 = state ++ state1 ++ fpl.allparams
      val state2 = DefNewSig.new_xov_list(state, forbs2, forbs2, false)
      val forbs3 = state ++ state1 ++ state2 ++ fpl.allparams
      val refout1 = DefNewSig.new_xov_list(refout, forbs3, forbs3, false)

      val eqrefout = FormulaFct.mk_t_f_conjunction(refout zip refout1 map (Eq.apply _).tupled)
      val eqstate = FormulaFct.mk_t_f_conjunction(state zip state1 map (Eq.apply _).tupled)
      // After the first call, refout1 and state1 record its outputs and final state.
      val call = Diae(Call(aproc, Apl(fpl.fvalueparams, fpl.fvarparams, fpl.foutparams)),
        FormulaFct.mk_t_f_con(eqrefout, eqstate),
        ExceptionSpecification.default_dia)
      // Net effect of the three renamings: state stands where eq reads the old state, and state2
      // where it reads the current one.
      val eq1 = eq.replold(state, state1).repl(state, state2, true).repl(state1, state, true)
      // The second call passes the same parameters, with any state variables among them replaced
      // by their state2 copies.
      val newapl = Apl(fpl.fvalueparams map (_.repl_xov(state, state2)),
        fpl.fvarparams map (_.repl_xov(state, state2)),
        fpl.foutparams map (_.repl_xov(state, state2)))
      // Here state2 takes eq's old positions and state1 its current positions.
      val eqnewstate = eq.replold(state, state2).repl(state, state1, true)
      val othercall = Diae(Call(aproc, newapl),
        FormulaFct.mk_t_f_con(eqrefout, eqnewstate),
        ExceptionSpecification.default_dia)
      Theorem("eq-io-" + adecl.declname,
        static_seq(Seq(List(call, eq1), List(othercall))), Nil, "")
    })

  /**
   * Writing eq(o, c) for eq with o in its old positions and c in its current ones, the obligations
   * are: ⊢ eq(x, x); eq(x, x1) ⊢ eq(x1, x); and eq(x, x1), eq(x1, x2) ⊢ eq(x, x2).
   */
  private def eqPOs(): List[Theorem] = internalEquivalence match {
    case None => Nil
    case Some(eq) => {
      // reflexivity, symmetry and transitivity as separate obligations
      val state = eq.vars
      val state1 = DefNewSig.new_xov_list(state, state, state, false)
      val state2 = DefNewSig.new_xov_list(state, state ++ state1, state ++ state1, false)

      val oldvars = eq.oldvars
      val oldvars1 = oldvars.map(xov => state1(Primitive.indexOf_eq(state,xov)))
      val refl = eq.replold(oldvars,oldvars)
      val reflthm = Theorem("eq-refl", static_seq(Seq(List(), List(refl))), Nil, "")

      // Routing through state2 keeps the renamings from interfering: old becomes state2, state
      // becomes state1, then state2 becomes state, giving eq(x, x1).
      val sym0 = eq.replold(oldvars, oldvars.map(xov => state2(Primitive.indexOf_eq(state,xov)))).repl(state, state1, true).repl(state2, state, true)
      val sym1 = eq.replold(oldvars, oldvars1)
      val symthm = Theorem("eq-sym", static_seq(Seq(List(sym0), List(sym1) )), Nil, "")

      val trans0 = sym0
      // Old positions get state1 and current ones state2, giving eq(x1, x2).
      val trans1 = eq.replold(oldvars, oldvars1).repl(state, state2, true)
      // eq(x, x1) with x1 renamed to x2 gives eq(x, x2).
      val trans2 = sym0.repl(state1, state2, true)
      val transthm = Theorem("eq-trans", static_seq(Seq(List(trans0,trans1), List(trans2))), Nil, "")
      List(reflthm, symthm, transthm)
    }
  }

  // no obligation is generated in either case
  private def syncedRestrPO() = {
     if(exportSpec.crash.reexecrestriction != GlobalSig.true_op &&
          !exportSpec.crash.introducingsynced) {
      Nil
    }
    else
      Nil
  }

  /**
   * Generated only if either synced predicate is nontrivial. Given the abstract synced predicate,
   * the abstraction and both invariant sets, the instantiated concrete synced predicate must hold.
   */
  private def syncedPO(sstatevars: List[Xov], cinstsynced: Expr,
                       ainvs: List[Expr], cinvs: List[Expr]): List[Theorem] = {
    if(exportSpec.crash.syncedpred != GlobalSig.true_op ||
       cinstsynced != GlobalSig.true_op) {
         val antfma0 = exportSpec.crash.syncedpred.repl(sstatevars, expLambdaVars, true)


         val seq = TreeConstrs.mkseq(List(antfma0, abstraction) ++ ainvs ++ cinvs, List(cinstsynced))

         List(Theorem("synced", static_seq(seq), Nil, ""))
    }
    else Nil
  }

  

  /**
   * One obligation per sequential mapping, in the mappings' order.
   */
  private def sequentialRefinePOs(sstatevars: List[Xov], cstatevars: List[Xov],
          allstatevars: List[Xov], sequentialprocmapping:List[ProcOrProgMapping],
          aInstInvs: List[Expr], cInstInvs: List[Expr]) : List[Theorem] = {

    sequentialprocmapping.map(sequentialRefinePO(_, sstatevars, cstatevars, allstatevars, aInstInvs, cInstInvs))
  }

  /**
   * Builds "refine-<name>", or "initialization" for the concrete init procedure. The theorem says:
   * under the precondition, abstraction and invariants, every run of the concrete call can be
   * matched by a run of the abstract side. The matching run must re-establish the abstraction and
   * the equalities on outputs, results and thrown exceptions.
   */
  private def sequentialRefinePO(procren: ProcOrProgMapping, sstatevars: List[Xov], cstatevars: List[Xov],
                                 allstatevars: List[Xov], ainvs: List[Expr], cinvs: List[Expr]): Theorem = {

    // we later need to know if this is the init proc since precond and invariant have different inst in that case
    val isinitPO: Boolean = procren.concreteProc == importSpec.initproc.proc

    val adecl = procren match {
      case ProcMapping(_, aproc) =>
        // Found by procedure; get throws NoSuchElementException when the export spec has no
        // declaration for it.
        val xdecl = exportSpec.decllist.find(_.declprocdecl.proc == aproc).get
        Some(xdecl)
      case _ => None
    }
    val cdecl = importSpec.decllist.find(_.declprocdecl.proc == procren.concreteProc).get

    val afpl = adecl.map(_.declprocdecl.fpl)
    val cfpl = cdecl.declprocdecl.fpl

    val apre = adecl match {
      case Some(odecl) => odecl.pre.repl(sstatevars, expLambdaVars, true)
      case None => GlobalSig.true_op
    }
    val cpre = cdecl.pre.repl(cstatevars, impLambdaVars, true)
    // Pairs non-state value parameters of both sides by position and assumes equality only for
    // pairs with different names. zip stops at the shorter list, but differing lengths are
    // rejected by the type checks below.
    val eqs =afpl match {
      case Some(afpl) =>
       (    Primitive.detdifference_eq(cfpl.fvalueparams, importSpec.globalFullState)
        zip Primitive.detdifference_eq(afpl.fvalueparams, exportSpec.globalFullState))
        .collect {
          case (i1,i2) if i1!=i2 => Eq(i1,i2)
        }
      case None => Nil
    }

    val exportExcludedParams = exportSpec.globalFullState
    val importExcludedParams = importSpec.globalFullState
    // Parameter types, ignoring state variables, must match by position for value, reference and
    // output parameters alike; any difference raises a Typeerror naming both procedures.
    val cvaluetypes = Primitive.detdifference_eq(cfpl.fvalueparams, importExcludedParams).map(x => x.typ)
    val creftypes = Primitive.detdifference_eq(cfpl.fvarparams, importExcludedParams).map(x => x.typ)
    val couttypes = Primitive.detdifference_eq(cfpl.foutparams, importExcludedParams).map(x => x.typ)
    afpl match {
      case Some(afpl) =>
        val avaluetypes = Primitive.detdifference_eq(afpl.fvalueparams, exportExcludedParams).map(x => x.typ)
        val areftypes = Primitive.detdifference_eq(afpl.fvarparams, exportExcludedParams).map(x => x.typ)
        val aouttypes = Primitive.detdifference_eq(afpl.foutparams, exportExcludedParams).map(x => x.typ)
        val aprocsym = adecl.get.declprocdecl.proc.procsym
        val cprocsym = procren.concreteProc.procsym
        if(avaluetypes !=  cvaluetypes) {
          throw Typeerror(xformat("Different value parameter types of mapping ~A -> ~A (~A vs. ~A)",
            aprocsym, cprocsym, avaluetypes, cvaluetypes) :: Nil)
        }
        if(areftypes !=  creftypes) {
          throw Typeerror(xformat("Different reference parameter types of mapping ~A -> ~A (~A vs. ~A)",
            aprocsym, cprocsym, areftypes, creftypes) :: Nil)
        }
        if(aouttypes !=  couttypes) {
          throw Typeerror(xformat("Different output parameter types of mapping ~A -> ~A (~A vs. ~A)",
            aprocsym, cprocsym,aouttypes, couttypes) :: Nil)
        }
      case None =>
    }
    val capl = ProgConstrs.mkapl(cfpl.fvalueparams, cfpl.fvarparams, cfpl.foutparams)

    // Names the fresh abstract output variables must avoid.
    val forbidden = cfpl.fvarparams ++ cfpl.foutparams  ++
      exportSpec.state ++ afpl.map(_.fvalueparams).getOrElse(Nil) ++ expLambdaVars ++ impLambdaVars

    val (aprog, _, newforbidden, refoutputeqs, outputeqs ) =
      afpl match {
      case Some(afpl) =>
        // Keeps the reference parameters that are not state variables, which the second component
        // of partition yields.
        val (_, rvars) = afpl.fvarparams.partition(exportSpec.globalFullState.contains)
        val (_, routvars) = afpl.foutparams.partition(exportSpec.globalFullState.contains)
        // rename local variables for refinement check
        val avars =
          // Fresh copies, so abstract and concrete results can be compared after both calls.
          DefNewSig.new_xov_list(rvars, forbidden, forbidden, false)

        val aoutvars =
          DefNewSig.new_xov_list(routvars, forbidden, forbidden, false)

        // Positions of non-state reference parameters get their fresh copy; state parameters stay
        // unchanged.
        val varparams =
          afpl.fvarparams.map(xov =>
            if(rvars.contains(xov)) {
              avars(Primitive.indexOf_eq(rvars, xov))
            }
            else xov)

        val outparams =
          afpl.foutparams.map(xov =>
            if(routvars.contains(xov)) {
              aoutvars(Primitive.indexOf_eq(routvars,xov))
            }
            else xov)

        val aapl  =  ProgConstrs.mkapl(afpl.fvalueparams, varparams,
              outparams)

        val callforbidden = allstatevars ++ capl.allvars ++ aapl.allvars

        // The abstract call is renamed onto the export lambda variables.
        val aprog = ProgConstrs.mkcall(adecl.get.declprocdecl.proc, aapl).repl(sstatevars, expLambdaVars, true)

        //the parameters can have different names
        val refoutputeqs =
          // Equates each concrete non-state reference parameter with its fresh abstract copy by
          // position. This appears both as an assumption (equal inputs) and in the postcondition
          // (equal results).
          Primitive.FlatMap2(
            (cvar:Expr, avar:Expr) => List(Eq(cvar,avar)),
            Primitive.detdifference_eq(cfpl.fvarparams, importSpec.globalFullState),
            avars)

        val outputeqs =
          Primitive.FlatMap2(
            (cvar:Expr, avar:Expr) => List(Eq(cvar,avar)),
            Primitive.detdifference_eq(cfpl.foutparams, importSpec.globalFullState),
            aoutvars)
        (aprog, callforbidden, avars ++ aoutvars, refoutputeqs, outputeqs)
      // A ProgMapping uses its abstract program as given, with no output renaming or equalities.
      case None =>
        (procren.asInstanceOf[ProgMapping].abstractProg, allstatevars ++ capl.allvars, Nil, Nil, Nil)
    }

    // A non-unit concrete result is captured in the @cres variable.
    val cResVarOpt: Option[Xov] = cdecl.declprocdecl.proc.resulttype match {
      case GlobalSig.unit_type => None
      case cResType => Some(RefinementPOs.cResVar(cResType))
    }

    val cProg = {
      val cCall = ProgConstrs.mkcall(cdecl.declprocdecl.proc, capl).repl(cstatevars, impLambdaVars, true)

      if(cResVarOpt.isEmpty)
        cCall //no assignment required
      else
        ProgConstrs.mkparasg1(List(ProgConstrs.mkasg(cResVarOpt.get, cCall)))
    }

    val sdia = {
          // Builds the postcondition for normal termination (None) or for one thrown exception op.
          def ccallpost(exception: Option[Op]): Expr = {
            val dia = exception match {
              case None =>
                if(cResVarOpt.isEmpty)
                  Diae(aprog, FormulaFct.mk_t_f_conjunction(abstraction :: refoutputeqs ++ outputeqs),
                    ExceptionSpecification.default_dia)
                else {
                  // A concrete result requires the abstract side to be a call returning a non-unit
                  // value, stored in @ares and equated with @cres.
                  assert(aprog.callp && aprog.proc.proctype.resulttype != GlobalSig.unit_type)

                  val aRes = RefinementPOs.aResVar(aprog.proc.proctype.resulttype)
                  val eq = Exprfuns.mkeq(aRes, cResVarOpt.get)
                  val assign = ProgConstrs.mkasg(aRes, aprog)
                  Diae(Parasg1(List(assign)),
                    FormulaFct.mk_t_f_conjunction(abstraction :: eq :: refoutputeqs ++ outputeqs),
                    ExceptionSpecification.default_dia)
                }
              case Some(op) =>
                // For an exception the abstract program must not terminate normally (postcondition
                // false) but throw the same op with the abstraction and reference equalities;
                // output equalities are not required.
                Diae(aprog, GlobalSig.false_op,
                  OpExceptionSpecification(op, FormulaFct.mk_t_f_conjunction(abstraction :: refoutputeqs)) ::
                    ExceptionSpecification.default_dia)
            }

            // po like init req, but with renamed new lambda vars and primed export state
            if (isinitPO &&
              (exportSpec.initproc.restriction != GlobalSig.true_op ||
              importSpec.initproc.restriction != GlobalSig.true_op)) {
              // When the import init restriction does not hold, the abstract init need only reach,
              // for all fresh static copies of the export state, a state whose lambda variables
              // equal those copies.
              val forbs = forbidden ++ newforbidden ++ expLambdaVars ++ impLambdaVars
              val asprimed = DefNewSig.new_xov_list(exportSpec.globalFullStateWithoutTid, forbs, forbs, false)
              val asprimmedstatic = DefNewSig.new_static_xov_list(asprimed, specVars, asprimed)
              val asprimedeqs = asprimmedstatic.zip(expLambdaVars).map(Function.tupled(Eq.apply _))

              FormulaFct.mk_t_f_con(
                FormulaFct.mk_t_f_imp(importSpec.initproc.restriction, dia),
                FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_neg(importSpec.initproc.restriction),
                  All(asprimmedstatic, Diae(aprog,
                    FormulaFct.mk_t_f_conjunction(asprimedeqs ++ refoutputeqs ++ outputeqs),
                    ExceptionSpecification.default_dia))))
            }
            else {
              dia
            }
          }

      // Exceptions come only from the abstract declaration's contract; a ProgMapping or a missing
      // contract yields none.
      val opExcSpecs = adecl.flatMap(_.contract).map(_.throws).getOrElse(Nil)
      val ops = opExcSpecs.map(_.op)
      // one exception specification for each exception of the abstract contract
      val ccallexceptions = ops.map(op => OpExceptionSpecification(op, ccallpost(Some(op))))

      // The concrete program must terminate normally with ccallpost(None) and may throw only
      // listed exceptions, each with its own postcondition.
      Sdiae(cProg, ccallpost(None), ccallexceptions ++ ExceptionSpecification.default_dia)
    }

    // Initialization assumes no abstraction or invariants, since no state exists before it.
    val antfmas = {
      if(!isinitPO)
        List(abstraction) ++ ainvs ++ cinvs
      else
        Nil
    }

    // For a concrete procedure listed as internal, the concrete precondition is assumed and the
    // abstract one becomes part of the goal.
    val (precond, goal) = if (importSpec.internal.contains(cdecl.declprocdecl.proc))
      (cpre, FormulaFct.mk_t_f_con(apre, sdia))
    else (apre, sdia)

    val seq = TreeConstrs.mkseq(precond :: (antfmas ++ refoutputeqs ++ eqs), List(goal))

    Theorem(if(!isinitPO) "refine-" + cdecl.declname else "initialization", static_seq(seq),Nil,"")
  }

  private def concurrentRefinePOs(concurrentProcMappings:List[ProcOrProgMapping]) : List[Theorem] =
    concurrentProcMappings.map(concurrentRefinePO)

  /**
   * Concurrent case: the concrete call is put in a rely-guarantee box. The environment may only
   * make steps that preserve the abstraction, and each own step must be matched by the abstract
   * program's effect on the abstraction.
   */
  private def concurrentRefinePO(concurrentProcMapping:ProcOrProgMapping): Theorem = {
    // concrete rely
    val crely = importSpec.invariants ++ importSpec.invariants.map(_.prime_plfma)
    // abstract rely
    val arely = exportSpec.invariants ++ exportSpec.invariants.map(_.prime_plfma)

    // Used only as names the fresh static variables must avoid.
    val vars = Primitive.detunion_eq(importSpec.globalFullState, exportSpec.globalFullState)

    val absrely = FormulaFct.mk_t_f_imp(abstraction.prime_plfma,
      abstraction.dprime_plfma)

    //abstract guarantee relation
    val absguar =
      concurrentProcMapping match {
      // A Skip abstract step only has to preserve the abstraction.
      case ProgMapping(_,Skip) => FormulaFct.mk_t_f_imp(abstraction,abstraction.prime_plfma)
      case pm@ProgMapping(_,aprog) => aprog match {
        case Parasg1(asgs) =>
          val stepAbstraction = abstraction.prime_plfma
          // Random assignments get fresh static variables that are existentially quantified. Other
          // assignments substitute their term for the primed variable. For x := x + 1,
          // abstraction' becomes abstraction with x' replaced by x + 1.
          val (rasgs, tasgs) = asgs.partitionType[Rasg]
          val rvars = rasgs map { _.vari }
          val svars = DefNewSig.new_static_xov_list(rasgs map {_.vari}, vars, vars)
          val rsubsts = rvars zip svars map { case (rvar, rsvar) => (Prime(rvar), rsvar)}
          val tsubsts = tasgs map { asg => (Prime(asg.vari), asg.termAsExpr) }
          val substStepAbstraction = (rsubsts:::tsubsts).foldLeft(stepAbstraction){
            (abs, sub) => abs.subst_term(sub._1, sub._2) }
          FormulaFct.mk_t_f_imp(abstraction, FormulaFct.mk_t_f_ex(svars, substStepAbstraction))
        case prog =>
          throw Typeerror(xformat("Refinement.concurrentRefinePO: Unexpected mapping " +
            "of concurrent procedure ~A to program ~A.",pm.concreteProc,prog))
      }
      case ProcMapping(cproc,aproc) =>
          throw Typeerror(xformat("Refinement.concurrentRefinePO: Unexpected mapping " +
            "of concurrent procedure ~A to abstract procedure ~A.",cproc,aproc))
      case _: ProcMappingWithLPs =>
        throw Typeerror("Internal error: concurrentRefinePO is incompatible " +
          "with defined linearzation points")
    }
    val cproc = concurrentProcMapping.concreteProc
    val cdecl = importSpec.declarationOf(cproc)
    val cfpl = cdecl.declprocdecl.fpl

    val call = Call(cproc, Apl(cfpl.fvalueparams,cfpl.fvarparams,cfpl.foutparams))

    // Assumes both invariant relies forever, each explicit rely, the abstraction, and both
    // unprimed invariant sets.
    val ant = List(Alw(FormulaFct.mk_t_f_conjunction(crely)),
      Alw(FormulaFct.mk_t_f_conjunction(arely))) ++ mkAlwRely(importSpec) ++
      mkAlwRely(exportSpec) ++ List(abstraction)  ++ importSpec.invariants ++ exportSpec.invariants
    val rgvl = Primitive.detunion_eq(importSpec.globalFullState ++ exportSpec.globalFullStateWithoutTid,
      cfpl.allparams)
    // Uses absrely and absguar with true for the remaining formula arguments, over the concrete
    // call.
    val rgfma = Rgbox0(rgvl, absrely,absguar,GlobalSig.true_op, call,GlobalSig.true_op,
      ExceptionSpecification.default_dia)

    import TreeConstrs._

    val seq = mkseq(ant, List(rgfma))

    Theorem("refine-"+cdecl.declname, seq, Nil, "")
  }

  /**
   * Only ProcMappings where at least one side has a guard other than true yield a guard
   * obligation; ProgMappings yield none.
   */
  private def guardPOs(procProgMapping: List[ProcOrProgMapping],
               expStateVars: List[Xov],
               impStateVars: List[Xov],
               stateVars: List[Xov],
               aInv: List[Expr],
               cInv: List[Expr]): List[Theorem] = {

    val relevantMappings =
      procProgMapping.flatMap { mapping =>

        mapping match {
          case ProgMapping(_, _) =>
            Nil
          case ProcMapping(cProc, aProc) =>
            val cDecl = importSpec.declarationOf(cProc)
            val aDecl = exportSpec.declarationOf(aProc)

            if(getDeclGuard(cDecl) == GlobalSig.true_op && getDeclGuard(aDecl) == GlobalSig.true_op)
              Nil
            else
              List((cDecl, aDecl))
          case _: ProcMappingWithLPs =>
            throw Typeerror("Internal error: guarPO incompatible with defined linearization points")
        }
      }

    relevantMappings.map { case (cDecl, aDecl) =>
      guardPO(cDecl, aDecl, expStateVars, impStateVars, stateVars, aInv, cInv) }
  }

  /**
   * Given the abstract precondition, abstraction and invariants, "guard-<name>" requires the
   * abstract guard to imply the concrete guard, both renamed onto their lambda variables.
   */
  private def guardPO(cDecl:Opdeclaration0, aDecl:Opdeclaration0,
                      expStateVars: List[Xov], impStateVars: List[Xov],
                      stateVars: List[Xov], aInv: List[Expr], cInv: List[Expr]): Theorem = {
    val cGuard = getDeclGuard(cDecl).repl(impStateVars, impLambdaVars, true)
    val aGuard = getDeclGuard(aDecl).repl(expStateVars, expLambdaVars, true)

    val aPre = aDecl.pre.repl(expStateVars, expLambdaVars, true)

    val antFmas = List(aPre, abstraction) ++ aInv ++ cInv
    val guardGoal = FormulaFct.mk_t_f_imp(aGuard, cGuard)

    val thmSeq = TreeConstrs.mkseq(antFmas, List(guardGoal))

    val thmName = "guard-" + cDecl.declname

    Theorem(thmName, static_seq(thmSeq), Nil, "")
  }

  // the guard of an atomic operation, true otherwise
  private def getDeclGuard(decl: Opdeclaration0): Expr =
    decl.declprocdecl.prog match {
      case atomic: Atomic => atomic.simplebxp
      case _ => GlobalSig.true_op
    }

  /**
   * A rely of true is dropped instead of asserted as always true.
   */
  private def mkAlwRely(dataasm:DataASMSpec7):List[Expr] = dataasm.rely match {
    case t if t == GlobalSig.true_op => Nil
    case other => List(Alw(other))
  }

}

/**
 * The fixed names of the variables holding abstract and concrete procedure results in the
 * sequential refinement obligations; only the type varies per call.
 */
object RefinementPOs {
  val A_RESULT_VARIABLE_SYM = Symbol("@ares")
  val C_RESULT_VARIABLE_SYM = Symbol("@cres")

  def aResVar(typ: Type)= Xov(A_RESULT_VARIABLE_SYM, typ, false)
  def cResVar(typ: Type)= Xov(C_RESULT_VARIABLE_SYM, typ, false)

}
