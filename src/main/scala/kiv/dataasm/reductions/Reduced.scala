/*
 * Builds a reduced Data ASM specification from a Data ASM reduction specification by running the
 * source ASM's procedure declarations through a fixed sequence of program rewrites. Concurrent
 * declarations lose their assertions, labels and established atomic guards, then get atomic blocks
 * inferred bottom-up over their call graph, while sequential ones only get a stronger mover type.
 * Afterwards all declarations may be relabelled, are renamed from the old ASM name prefix to the
 * new one, lose unused state parameters, get restated contracts and asserted atomic guards, and
 * are finally checked against the requested sequential or concurrent type. The program rewriters
 * are recursive pattern matches over the program tree that rebuild changed nodes and throw a
 * Usererror for constructs they do not handle. Declaration-level rewrites go through
 * rewriteDeclarationProg or rewriteDeclaration, which also carry preprog and location over to the
 * new declaration.
 */
package kiv.dataasm.reductions

import kiv.dataasm.{AtomicReduction, Callgraph, Calls, ProcedureReduction, ReadReduction}
import kiv.dataasm.ProofObligations.{mkdataasmspec, split_sequential_concurrent}
import kiv.dataasm.reductions.AtomicityInference.{AtomicMoverPattern, CallMoverPattern, ReadExpressionMoverPattern, invariantMoverPattern, ownershipMoverPattern}
import kiv.expr._
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_con_simp, mk_t_f_conjunction, mk_t_f_dis_simp}
import kiv.expr.FormulaPattern.{Con, Imp}
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.prog.ProgFct.{mk_comp, mk_compound_pexpr2}
import kiv.prog.LabelOptions.LabelOptions
import kiv.signature.{Csignature, DefNewSig, GlobalSig}
import kiv.spec._
import kiv.spec.DataASMOptions.{CompleteState, GhostMovers}
import kiv.util.{DefaultEdge, MultiGraph, Parsererror, Typeerror, Usererror}
import kiv.util.Primitive.{detdifference_eq, detintersection_eq, detunion, detunion_eq, detunionmap_eq, smapcar}
import kiv.util.ScalaExtensions._

/** Calculate reduced Data ASM specification.
  *
  * This performs reduction of data and control, according to a Data ASM reduction specification.
  *
  */
object Reduced {
  /**
   * Each step below consumes the previous step's result, so the order matters: relabelling needs
   * the old procedure names, renaming must happen before unused parameters are dropped (which
   * replaces every Proc), and the final split uses the renamed init and recovery procedures.
   */
  def mkreduceddataasmspec(specname: String, asmname: Symbol, reductionspecs: List[Spec], csig: Csignature,
                           newdataasmtype : DataASMType, options: List[DataASMReductionOption],
                           contractRestatements: List[ContractRestatement],
                           labassertions : List[LabelRangedAssertions0]) : Spec = {

    // Only the first spec in reductionspecs is looked at; an empty list makes head throw before
    // any check is made.
    if(!reductionspecs.head.isInstanceOf[DataASMReductionSpec6])
      throw new Parsererror(List("A reduced Data ASM specification may only depend on a Data ASM reduction specification"))
    val reductionspec = reductionspecs.head.asInstanceOf[DataASMReductionSpec6]
    val dataasm = reductionspec.dataasm
    val dataasmtype = dataasm.dataasmtype
    val initProc = dataasm.initproc
    val recoveryProc = dataasm.crash.recoveryproc
    // Init and recovery procedures are passed along so that split_sequential_concurrent can decide
    // which declarations count as sequential.
    val (sequentialDecls, concurrentDecls) = split_sequential_concurrent(dataasm.rawdecllist, dataasmtype, initProc, recoveryProc)
    // The working signature is the ASM's own signature extended by the signature of the new csig.
    val sig = dataasm.specsignature.signature_union(csig.csigtosig)

    // Sets the current signature before any declaration is rewritten, so all later rewriting runs
    // with the union signature from above.
    DefNewSig.setcurrentsig(sig)

    // Only the concurrent declarations are stripped of assertions and established guards; the
    // sequential ones go through unchanged.
    val concurrentDecls0 = removeEstablishedAssertions(concurrentDecls, dataasm, options)
    // The result comes back as (concurrent, sequential), the reverse of the argument order.
    val (concurrentDecls11, sequentialDecls11) = calculateAtomicDeclarations(sequentialDecls, concurrentDecls0, dataasm, reductionspec, options)
    // The original concurrent declarations, which still carry their labels, are passed so that
    // label prefixes can be recovered even though removeEstablishedAssertions may have removed the
    // labels.
    val concurrentDecls2 = relabelDecls(concurrentDecls11, concurrentDecls, options)
    // Concurrent and sequential declarations are renamed together so that calls between them are
    // renamed consistently.
    val (renamedDecls, renamedInitProc, renamedRecoveryProc) = renameProcedures(concurrentDecls2 ::: sequentialDecls11, initProc, recoveryProc, dataasm.name, asmname)
    // Uses the ASM's own options (not the reduction options), so CompleteState there disables the
    // parameter pruning; the returned procedures carry the pruned signatures.
    val (newSeqConcurrentDecls, newConcurrentProcs) = removeSuperfluousVariables(dataasm.state, renamedDecls, dataasm.options)
    val restatedDecls = newSeqConcurrentDecls.map((d : Opdeclaration0) => restateDeclarationContract(d, contractRestatements))
    // Guards are asserted against the atomic guards of the new, reduced Data ASM type, not the old
    // one.
    val assertedDecls = addGuardAssertions(restatedDecls, newdataasmtype)
    // The split is done again because renaming changed the init and recovery procedures that mark
    // sequential declarations.
    val (finalSequentialDecls, finalConcurrentDecls) = split_sequential_concurrent(assertedDecls, dataasmtype, renamedInitProc, renamedRecoveryProc)
    val finalDecls = checkMakeSequentialDecls(finalSequentialDecls, finalConcurrentDecls, newdataasmtype)
    // The procedure list of the new csignature is rebuilt from the pruned procedures, each with an
    // empty comment.
    val finalCsignature = dataasm.csignature.copy(proccommentlist=newConcurrentProcs.map((_, "")))
    val finalCrashspec = dataasm.crash.copy(recoveryproc = renamedRecoveryProc)
    // Explicitly given label assertions come first, followed by the ones converted from the old
    // ASM's label assertions when labels and annotations are kept.
    val finalLabassertions = labassertions ++ extractKeptAssertions(options, specname, dataasm.labassertions)
    val finalDataasmtype = buildNewDataasmType(dataasm, asmname, newdataasmtype)
    val finalDeclsWA = List(OpdeclsWithAssertions(finalDecls, finalLabassertions))
    val reducedDataasm = mkdataasmspec(specname, asmname, dataasm.speclist, dataasm.usedsubmachines,
      finalCsignature, Nil, Nil, Nil, Nil, Nil, Nil, dataasm.options, dataasm.threadid, dataasm.state,
      dataasm.localstate, dataasm.ghoststate, renamedInitProc, finalDataasmtype,
      finalCrashspec, finalDeclsWA, Nil, "", None, true)
    // The result records the reduction spec, the options and the restatements next to the new Data
    // ASM, so the reduction parameters stay available with the spec.
    ReducedDataASMSpec(specname, reductionspec, csig.varcommentlist, reducedDataasm, newdataasmtype,
      options, contractRestatements, reducedDataasm.annotations, labassertions, reducedDataasm.speclabels)
  }

  /**
   * For each concurrent declaration: strip assertions (and labels unless kept), flatten the
   * resulting block structure, then drop atomic-guard conjuncts that the ASM type or the
   * declaration's contract already establishes.
   */
  private def removeEstablishedAssertions(concurrentDecls: List[Opdeclaration0], dataasm : DataASMSpec7, options: List[DataASMReductionOption]) : List[Opdeclaration0] = {
    // Each atomic guard is split into conjuncts and the conjuncts are merged into one list, so
    // later matching works per conjunct rather than per whole guard.
    val asmEstablishedAtomicGuards = dataasm.dataasmtype.atomicguards.foldLeft(List[Expr]())((gs, g) => detunion(gs, g.split_conjunction))
    // Any reduction option with keeplabelp set keeps labels for all declarations.
    val keepLabels = options.exists(_.keeplabelp)
    concurrentDecls.map(decl => {
      val rewriteFct : (Symbol, PExpr) => PExpr = (declName, prog) => {
        // Remove assertions and labels (if not told otherwise)
        val rewrittenProg0 = removeAssertions(prog, keepLabels)
        // Remove superfluous block structure that may arise from removing annotated blocks and flatten (newly) nested blocks
        val rewrittenProg1 = flattenLabels(rewrittenProg0)
        // Collect atomic guards established by the procedure contract or the DataASM itself.
        val contractEstablishedAtomicGuards = decl.contract.map(_.atomicGuards).getOrElse(Nil)
        // The ASM-wide guards are shared by all declarations; contract guards are added per
        // declaration.
        val declEstablishedAtomicGuards = asmEstablishedAtomicGuards ::: contractEstablishedAtomicGuards
        // Remove atomic guards already established by the procedure contract or the DataASM itself.
        if(declEstablishedAtomicGuards == Nil) rewrittenProg1
        else removeEstablishedGuards(rewrittenProg1, declEstablishedAtomicGuards)
      }
      // rewriteDeclarationProg also keeps preprog and location of the original declaration.
      rewriteDeclarationProg(decl, rewriteFct)
    })
  }

  /**
   * Infers atomic blocks for the concurrent declarations and strengthens the mover type of the
   * sequential ones, returning (concurrent, sequential) with the concurrent list sorted by
   * declaration name.
   */
  private def calculateAtomicDeclarations(sequentialDecls : List[Opdeclaration0], concurrentDecls: List[Opdeclaration0],
                                          dataasm : DataASMSpec7, reductionSpec : DataASMReductionSpec6,
                                          options: List[DataASMReductionOption]) : (List[Opdeclaration0], List[Opdeclaration0]) = {
    // The call graph is built over concurrent declarations only; its topological order drives the
    // inference loop below.
    val callgraph = Callgraph(concurrentDecls)
    val dataasmtype = dataasm.dataasmtype
    val fullstate = dataasm.globalFullStateWithoutTid
    val submachines = dataasm.submachines
    val allReductions = reductionSpec.aggregatedASMReductions
    val procedureReductions = allReductions.filterType[ProcedureReduction]
    // Invariant mover patterns cover both the declared and the already established invariant
    // expressions.
    val invariantExprs = invariantMoverPattern(dataasm.threadid, dataasmtype.invariantexpressions ++ dataasmtype.establishedInvariantExpressions)
    // Ownership movers likewise combine the declared and the established ownership hierarchies.
    val ownershipMovers = ownershipMoverPattern(dataasmtype.exprownershiphierarchy ++ dataasmtype.establishedexprownershiphierarchy)
    val atomicMovers = allReductions.filterType[AtomicReduction].map(r => AtomicMoverPattern(r.atomic, r.movertype))
    val callMovers = procedureReductions.map(r => CallMoverPattern(r.proc, r.movertype))
    val readMovers = allReductions.filterType[ReadReduction].map(reduction => {
      val movertype = reduction.movertype
      val expr = reduction.expr
      val free = expr.free
      // Every free variable of the read expression is bound to itself, e.g. free variables [x, y]
      // give Map(x -> x, y -> y).
      val binding = free.zip(free).toMap
      ReadExpressionMoverPattern(expr, binding, movertype)
    })
    // Ghost mover variables are gathered from all GhostMovers options of the ASM; other options
    // contribute nothing.
    val ghostMoverXovs = detunionmap_eq((opt: DataASMOption) => opt match {case gm: GhostMovers => gm.ghostvars; case _ => Nil}, dataasm.options)
    val ghostMovers = ghostMoverXovs.flatMap(ownershipMoverPattern(_))
    // The atomicity inference engine
    val atomicityInference = new AtomicityInference(ownershipMovers ++ callMovers ++ invariantExprs ++ atomicMovers ++ readMovers ++ ghostMovers, dataasm.threadid.get, options)
    // Declarations from declaration list
    val decls = concurrentDecls
    // Declarations from submachines and sequential declarations
    val substDeclMap: Map[Proc, Procdecl] = getSubspecDeclarations(dataasm.speclist) ++
      sequentialDecls.map(decl => (decl.declprocdecl.proc, decl.declprocdecl)).toMap
    val substDecls = substDeclMap.values.toList
    // The topological order is reversed so that, when a procedure is processed, the declarations
    // processed before it are already in processedDecls and can be used for its calls.
    val sortedProcs = callgraph.topological_sort().reverse
    var processedDecls = List[Opdeclaration0]()
    // processedDecls is the only mutable state here; it grows by one declaration per concurrent
    // procedure found.
    for(currentproc <- sortedProcs) {
      decls.find(d => d.declprocdecl.proc == currentproc) match {
        // Procedures in the call graph without a concurrent declaration are skipped.
        case None => ()
        case Some(decl) =>
          val processedProcdecls = processedDecls.map(_.declprocdecl)
          val processedProcs = processedProcdecls.map(_.proc)
          val processedDeclMap = processedProcdecls.map(pdecl => (pdecl.proc, pdecl)).toMap
          // Already processed declarations override the submachine and sequential ones for the
          // same procedure.
          val inferredDeclMap  = substDeclMap ++ processedDeclMap
          // Calls is rebuilt in every iteration so that it sees the declarations processed so far.
          val calls = new Calls(substDecls ++ processedProcdecls, processedProcs, dataasm.threadid, fullstate, submachines)
          val newDecl = inferAtomicBlocks(decl, inferredDeclMap, calls, fullstate, atomicityInference)
          // New declarations are prepended, which is why the list is sorted by name before
          // returning.
          processedDecls = newDecl :: processedDecls
      }
    }
    // Sequential declarations get no inferred blocks; they are only offered to inferIfAtomic to
    // possibly obtain a stronger atomic form.
    val strengthendSequentialDecls =
      sequentialDecls.map((decl: Opdeclaration0) => strengthenAtomicMoverType(decl, fullstate, atomicityInference))
    (processedDecls.sortBy(_.declname), strengthendSequentialDecls)
  }

  /**
   * Adds ownership of the declaration's local variables to the shared engine, infers atomic blocks
   * in the body, then removes atomic markers that are not needed below the top level.
   */
  private def inferAtomicBlocks(concurrentdecl: Opdeclaration0, finaldecls: Map[Proc, Procdecl], calls:Calls, fullstate: List[Xov], atomicityInference: AtomicityInference) = {
    val localAtomicityInference = atomicityInference.withLocalVariableOwnership(concurrentdecl, fullstate)
    val procdecl = concurrentdecl.declprocdecl
    val atomicprog0 = localAtomicityInference.inferAtomicBlocks(procdecl.prog, finaldecls, calls)
    // toplevel=true keeps an Atomic that forms the whole body; Atomic nodes further down may be
    // unwrapped.
    val atomicprog = removeSingletonAtomics(atomicprog0, toplevel=true)
    val newProcdecl = procdecl.copy(prog=atomicprog)
    concurrentdecl.copy(declprocdecl=newProcdecl)
  }

  /**
   * Replaces the body only if inferIfAtomic yields a program that differs from the current one;
   * otherwise the very same declaration object is returned.
   */
  private def strengthenAtomicMoverType(seqdecl: Opdeclaration0, fullstate: List[Xov], atomicityInference: AtomicityInference) = {
    val procdecl = seqdecl.declprocdecl
    val localAtomicityInference = atomicityInference.withLocalVariableOwnership(seqdecl, fullstate)
    localAtomicityInference.inferIfAtomic(procdecl.prog) match {
      case Some(atomicProg) if atomicProg != procdecl.prog =>
        val newProcdecl = procdecl.copy(prog = atomicProg)
        seqdecl.copy(declprocdecl = newProcdecl)
      case _ => seqdecl
    }
  }

  /** Add assertions for possibly new (i.e. shadowing) atomic guards */
  private def addGuardAssertions(decls: List[Opdeclaration0], reducedDataasmtype : DataASMType) : List[Opdeclaration0] = {
    // Conjuncts of all atomic guards of the reduced ASM type, collected as in
    // removeEstablishedAssertions.
    val newAtomicGuards = reducedDataasmtype.atomicguards.foldLeft(List[Expr]())((gs, g) => detunion(gs, g.split_conjunction))
    decls.map(decl => {
      val contractAtomicGuards = decl.contract.map(_.atomicGuards).getOrElse(Nil)
      // Declarations with neither ASM-wide nor contract guards are returned as they are, without a
      // rewrite.
      if(newAtomicGuards == Nil && contractAtomicGuards == Nil) decl // nothing to do
      else {
        // ASM-wide guards come first, then the declaration's own contract guards;
        // assertAtomicGuards only uses them to match guard conjuncts.
        val assertFct : (Symbol, PExpr) => PExpr = (declName, prog) => assertAtomicGuards(prog, newAtomicGuards ::: contractAtomicGuards)
        rewriteDeclarationProg(decl, assertFct)
      }
    } )
  }

  /**
   * Takes the user-written type of the reduced ASM and fills its established parts from the base
   * ASM, so what was proved for the base ASM is recorded as established for the reduced one.
   */
  private def buildNewDataasmType(baseAsm : DataASMSpec7, newAsmName : Symbol, newDataAsmType : DataASMType) : DataASMType = {
    val baseDataAsmType = baseAsm.dataasmtype
    // The parsed type must not state anything as established itself, since those fields are
    // overwritten below.
    if(!newDataAsmType.nothingEstablished)
      throw Typeerror(Prettyprint.xformat("Parsed DataASM type of reduced ASM ~A should not contain anything established.", newAsmName))
    newDataAsmType match {
      // For a sequential target only invariants and guarantee are carried over.
      case datatype : SequentialDataASM =>
        datatype.copy(establishedInvariants = baseAsm.invariantTheorems,
          establishedGuarantee = baseAsm.unquantifiedGuarantee)
      // For a concurrent target the base idle and its established idle are conjoined, and
      // ownership hierarchies and invariant expressions accumulate both the declared and the
      // established lists of the base type.
      case datatype : ConcurrentDataASM =>
        datatype.copy(establishedInvariants = baseAsm.invariantTheorems,
          establishedGuarantee = baseAsm.unquantifiedGuarantee,
          establishedIdle = mk_t_f_con(baseDataAsmType.idle, baseDataAsmType.establishedIdle),
          establishedexprownershiphierarchy = baseDataAsmType.exprownershiphierarchy ++ baseDataAsmType.establishedexprownershiphierarchy,
          establishedInvariantExpressions = baseDataAsmType.invariantexpressions ++ baseDataAsmType.establishedInvariantExpressions)
    }
  }

  /**
   * Renames every declared procedure whose name starts with the old ASM name and an underscore,
   * and applies the same renaming to calls and labels inside all bodies and to the init and
   * recovery procedures.
   */
  private def renameProcedures(decls: List[Opdeclaration0], initProc: ProcRestricted, recoveryProc: Option[ProcRestricted], oldName: Symbol, reducedName : Symbol) :
  (List[Opdeclaration0], ProcRestricted, Option[ProcRestricted]) = {
    // The renaming maps every declared procedure, including those that keep their name, so it is
    // total over the declarations.
    val procRenaming = decls.map((decl : Opdeclaration0) => {
      val oldProc = decl.declprocdecl.proc
      val renamedProc = renameProcedure(oldProc, oldName, reducedName)
      (oldProc, renamedProc)
    }).toMap
    val renameFct : Procdecl => Procdecl = (procdecl) => {
      val proc = procdecl.proc
      val prog = procdecl.prog
      val newProc = procRenaming.getOrElse(proc, proc)
      // An empty rewrite map means only procedure names change; argument lists stay as they are.
      val newProg = renameProcedures(prog, procRenaming, Map())
      procdecl.copy(proc=newProc, prog=newProg)
    }
    val renamedDecls = decls.map((decl : Opdeclaration0) => rewriteDeclaration(decl, renameFct))
    // The init procedure must be among the declarations, since applying the map to a missing key
    // throws.
    val renamedInitProc = initProc.copy(proc=procRenaming(initProc.proc))
    val renamedRecoveryProc = recoveryProc.map(restrproc => restrproc.copy(proc=procRenaming(restrproc.proc)))
    (renamedDecls, renamedInitProc, renamedRecoveryProc)
  }

  /**
   * Relabels the reduced concurrent declarations only if the first option with relabelp is a
   * LabelReducedDeclarations0; otherwise the declarations are returned unchanged.
   */
  private def relabelDecls(decls: List[Opdeclaration0], oldLabeledDecls: List[Opdeclaration0], options: List[DataASMReductionOption]) = {
    val newDecls: List[Opdeclaration0] = options.find(_.relabelp) match {
      case Some(relabel: LabelReducedDeclarations0) =>
        val lbloptions = relabel.options
        // Label prefixes are looked up in the old, still labelled declarations and keyed by
        // procedure symbol, which works because renaming has not happened yet.
        val prefixes: Map[Symbol, Option[String]] = oldLabeledDecls.map(decl => {
          (decl.declprocdecl.proc.procsym, ProgLabelling.findUniqueLabelPrefix(decl.declprocdecl.prog))
        }).toMap
        // Declarations without a unique prefix are left unlabelled by labelConcurrentDeclaration.
        decls.map(decl => labelConcurrentDeclaration(decl, prefixes, lbloptions))
      case _ => decls
    }
    newDecls
  }

  /**
   * Combines sequential and concurrent declarations again; for a sequential target ASM it first
   * demands that every concurrent body is atomic.
   */
  private def checkMakeSequentialDecls(sequentialDecls: List[Opdeclaration0], concurrentDecls : List[Opdeclaration0],
                                       newDataasmtype: DataASMType) = {
    val finalDecls = newDataasmtype match {
      // Sequential declarations come first, then concurrent ones.
      case _ : ConcurrentDataASM => {
        // If the new Data ASM is still concurrent:
        // do not need to change anything, merely combine sequential/concurrent again
        sequentialDecls ::: concurrentDecls
      }
      case _ : SequentialDataASM => {
        // If the new Data ASM is _not_ concurrent:
        // throw error if not all procedures could be converted to sequential programs
        val nonatomicdecls = concurrentDecls.filterNot(_.declprocdecl.prog.atomicp)
        // Any concurrent declaration whose body is not atomic stops the construction, naming all
        // such procedures.
        if(!nonatomicdecls.isEmpty)
          throw Parsererror(Prettyprint.xformat("The ASM may not yet be declared as sequential, " +
            "there are remaining non-atomic operations: ~A", nonatomicdecls.map(_.declprocdecl.procsym)))
        // for all other procedures: remove the atomic markers with trivial guards. They are now really sequential.
        val rewriteFct : (Symbol, PExpr) => PExpr = (declName, prog) => prog match {
          case Atomic(_, simplebxp, atomicProg) if (GlobalSig.true_op == simplebxp) => atomicProg
          case _ => prog
        }
        (sequentialDecls ::: concurrentDecls).map(decl => rewriteDeclarationProg(decl, rewriteFct))
      }
    }
    finalDecls
  }

  /**
    * Checks if prog is a simple atomic program, i.e. skip, abort, an assignment or an atomic block,
    * possibly wrapped in labels, annotations or non-branching ITL constructs.
    * Throws an exception for parallel programs, returns and annotations without label.
    *
    * @param prog The program to check.
    * @return `true` if `prog` is simple atomic, `false` otherwise.
    */
  def isSimpleAtomic(prog: PExpr): Boolean = {
    // Recursion on the direct subprograms; the match below decides per construct.
    def rec(p: PExpr) = isSimpleAtomic(p)
    prog match {
      // These are the base cases counted as one atomic step.
      case Skip | Abort | Parasg1(_) | Atomic(_, _, _) => true
      // Non-ITL let, choose and nondeterministic choice are not simple, even if their bodies are.
      case Let(_, _) | Choose(_, _, _, _) | Por(_, _) => false
      // A composition is simple only if it has exactly one real statement, e.g. Comp(Labeled3(l,
      // p, a, s, None), x := 1) leaves just x := 1 and is simple, while two assignments are not.
      case comp: Comp =>
        val statements = comp.flatten_comp
        // annotations and labels without a program do not count as statements
        val nonannotstatements = statements.filterNot {
          case Annotated(_, _, _, None) => true
          case Labeled3(_, _, _, _, None) => true
          case _ => false
        }
        nonannotstatements.size == 1 && rec(nonannotstatements.head)
      // ITL branching counts as non-branching here only if both branches are simple.
      case Itlif(_, prog1, prog2) => rec(prog1) && rec(prog2)
      case Itlchoose(_, _, prog1, prog2) => rec(prog1) && rec(prog2)
      case Itllet(_, prog1) => rec(prog1)
      case Itlpor(prog1, prog2) => rec(prog1) && rec(prog2)
      // A label without a program is simple; otherwise its program decides.
      case Labeled3(_, _, _, _, optProg) =>
        optProg == None || rec(optProg.get)
      // Only labeled annotations are accepted here; an annotation without a label reaches the
      // throwing case further down.
      case Annotated(Some(_), _, _, optProg) =>
        optProg == None || rec(optProg.get)
      case _: Itlwhile | _: Loop | Pblocked | _: Precall | _: Pstar | _: Throw0 | _: TryCatch => false
      case _: Bcall | _: Call | _: Exprprog | _: Forall | _: If0 | _: When | _: While => false
      case _: Rpar | _: Apar | _: Spar | _: Await | _: IntPar =>
        throw Usererror(List(Prettyprint.xformat("Invalid program ~A in isSimpleAtomic", prog)))
      case _: ReturnProg | _: Annotated =>
        throw Usererror(List(Prettyprint.xformat("Invalid program ~A in isSimpleAtomic", prog)))
    }
  }

  /** Removes atomic markers on commands that can be executed atomically anyway. */
  private def removeSingletonAtomics(prog: PExpr, toplevel: Boolean): PExpr = {
    // Recursion always passes toplevel=false, so only the node handed in first can count as top
    // level.
    def rec(p: PExpr) = removeSingletonAtomics(p, toplevel=false)
    prog match {
      case Skip => prog
      case Abort => prog
      case Parasg1(_) => prog
      case Call(_, _) => prog
      case Comp(prog1, prog2) =>
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        // Reference equality keeps the original node when no child changed, so unchanged subtrees
        // are shared rather than rebuilt.
        if((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Comp(rprog1, rprog2)
      case If0(bxp, prog1, optprog2) =>
        val rprog1 = rec(prog1)
        val roptprog2 = optprog2.map(rec)
        if((rprog1 eq prog1) && (roptprog2 eq optprog2)) prog else If0(bxp, rprog1, roptprog2)
      case While(bxp, prg) =>
        val rprg = rec(prg)
        if (rprg eq prg) prog else While(bxp, rprg)
      case Let(vdl, prg) =>
        val rprg = rec(prg)
        if (rprg eq prg) prog else Let(vdl, rprg)
      case Choose(choosevl, simplebxp, prog1, prog2) =>
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        if((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Choose(choosevl, simplebxp, rprog1, rprog2)
      // The body of an atomic block is not searched, so atomics nested inside an atomic are left
      // untouched.
      case Atomic(movertype, simplebxp, atomicprog) =>
        // By design, top-level blocks are not removed (even if we could)
        if(!toplevel) {
          // Atomic blocks of movers are kept, unless their program is `skip` or `abort`.
          if(movertype != NoMover && atomicprog != Skip && atomicprog != Abort) prog
          // Otherwise, the atomic block is flattened only if its guard is trivially true and its program is simple,
          // i.e. it does not branch, loop, or have internal nondeterminism.
          else if(simplebxp == GlobalSig.true_op && isSimpleAtomic(atomicprog)) atomicprog
          else prog // cannot remove atomicity
        }
        else prog
      // Descends into both branches; the rebuild only happens if a branch changed.
      case Por(prog1, prog2) =>
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        if((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Por(rprog1, rprog2)
      case Itlchoose(choosevl, simplebxp, prog1, prog2) => {
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        if((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Itlchoose(choosevl, simplebxp, rprog1, rprog2)
      }

      // Same treatment as If0 for the ITL conditional.
      case Itlif0(bxp, prog1, optprog2) => {
        val rprog1 = rec(prog1)
        val roptprog2 = optprog2.map(rec(_))
        if((rprog1 eq prog1) && (roptprog2 eq optprog2)) prog else Itlif0(bxp, rprog1, roptprog2)
      }
      case Itllet(vardecllist, prg) => {
        val rprg = rec(prg)
        if(rprg eq prg) prog else Itllet(vardecllist, rprg)
      }
      case Itlpor(prog1, prog2) => {
        val rprog1 = rec(prog1)
        val rprog2 = rec(prog2)
        if((rprog1 eq prog1) && (rprog2 eq prog2)) prog else Itlpor(rprog1, rprog2)
      }
      case Itlwhile(bxp, prg) => {
        val rprg = rec(prg)
        if(rprg eq prg) prog else Itlwhile(bxp, rprg)
      }

      // Allow assertions around atomic blocks, but descent into these blocks.
      case Annotated(_, _, _, None) => prog
      // Annotations with a program are kept and only their program is processed.
      case Annotated(optlabel, optaction, assertionlist, Some(prg)) => {
        val rprg = rec(prg)
        if(rprg eq prg) prog else Annotated(optlabel, optaction, assertionlist, Some(rprg))
      }

      case Labeled3(label, proc, optaction, substlist, None) => prog
      // Labels with a program are kept and only their program is processed.
      case Labeled3(label, proc, optaction, substlist, Some(prg)) => {
        val rprg = rec(prg)
        if(rprg eq prg) prog else Labeled3(label, proc, optaction, substlist, Some(rprg))
      }

      case Loop(prg, cxp) =>
        val rprg = rec(prg)
        if (rprg eq prg) prog else Loop(rprg, cxp)
      case Pstar(prg) =>
        val rprg = rec(prg)
        if (rprg eq prg) prog else Pstar(rprg)
      // These constructs are rejected rather than passed through.
      case _: Exprprog | _: When | _: Forall | Pblocked | _: Bcall | _: Precall
           | _: ReturnProg | _: Throw0 | _: TryCatch => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeSingletonAtomics", prog)))
      case _: Rpar | _: Apar | _: Spar | _: Await | _: IntPar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeSingletonAtomics", prog)))
    }
  }

  /**
   * Applies f to the procedure symbol and body, keeps the declaration otherwise as is, and then
   * transfers preprog and location from the old declaration.
   */
  def rewriteDeclarationProg(decl: Opdeclaration0, f: (Symbol, PExpr) => PExpr) = {
    val (prog, _) = (decl.declprocdecl.prog, decl.pre)
    val newprog = f(decl.declprocdecl.procsym, prog)
    val res = decl.copy(declprocdecl = decl.declprocdecl.copy(prog = newprog))
    transferPreInfos(decl, res)
  }

  /**
   * Like rewriteDeclarationProg, but f may change the whole Procdecl, including procedure and
   * parameters.
   */
  def rewriteDeclaration(decl: Opdeclaration0, f: Procdecl => Procdecl) = {
    val newprocdecl = f(decl.declprocdecl)
    val res = decl.copy(declprocdecl = newprocdecl)
    transferPreInfos(decl, res)
  }

  /**
   * Without a restatement an existing contract is still incremented; with one, the restated pre,
   * guarantee, atomic guards and post either create a new contract or increment the existing one.
   */
  def restateDeclarationContract(decl: Opdeclaration0, restatements: List[ContractRestatement]) : Opdeclaration0 = {
    val restatementOpt = restatements.find(_.declname == decl.declname)

    val newContractOpt = restatementOpt match {
      case None => decl.contract.map(_.increment())
      case Some(restatement) => decl.contract match {
        // A new contract is built with an empty final list when the declaration had none.
        case None => Some(Contract0(restatement.strengthenedPre, restatement.strengthenedGuar, restatement.atomicGuards, restatement.strengthenedPost, Nil))
        case Some(contract) => Some(contract.increment(restatement.strengthenedPre, restatement.strengthenedGuar, restatement.atomicGuards, restatement.strengthenedPost))
      }
    }

    // An interface restatement keeps the declaration type; an auxiliary one turns it into an
    // auxiliary operation with the given invariants and the original thread id.
    val newOptype = restatementOpt.map((restatement : ContractRestatement) => restatement match {
      case _ : InterfaceContractRestatement0 => decl.decltype
      case aux : AuxiliaryContractRestatement0 => AuxiliaryOperation0(aux.withInvariants, aux.invariantNames, decl.decltype.threadId)
    })

    val newDecl0 = newOptype match {
      case None => decl
      case Some(ty) => decl.copy(decltype = ty)
    }
    // The contract field is replaced only when the new contract differs by equality from the old
    // one.
    val newDecl = if(newContractOpt != decl.contract) newDecl0.copy(contract=newContractOpt) else newDecl0
    transferPreInfos(decl, newDecl)
  }

  /**
   * Mutates to in place and returns it, so callers can chain it after copy.
   */
  private def transferPreInfos(from: Opdeclaration0, to: Opdeclaration0) = {
    to.preprog = from.preprog
    to.location = from.location
    to
  }

  /** Remove cut assertions in prog; annotations and labels are dropped entirely unless they are kept.
    * @param keepLabels If set to `true`, labels (and the non-cut assertions of labeled annotations) are kept.
    */
  def removeAssertions(prog: PExpr, keepLabels: Boolean) : PExpr = prog match {
      // A standalone annotation without a program cannot be removed on its own; inside a
      // composition it is handled by the Comp cases below.
      case Annotated(_, _, _, None) => throw Usererror(List(Prettyprint.xformat("Invalid lonely annotation ~A in removeAssertions", prog)))
      // With keepLabels, a labeled annotation keeps its non-cut assertions and its body is
      // processed.
      case Annotated(Some(lbl), action, assertionlist, Some(prg)) if keepLabels =>
        val rassertions = assertionlist.filterNot(_.anycutassertp)
        Annotated(Some(lbl), action, rassertions, Some(removeAssertions(prg, keepLabels)))
      // In every other case the annotation disappears and only its processed body remains.
      case Annotated(_, _, _, Some(prg)) => removeAssertions(prg, keepLabels)

      // A trailing annotation survives only if non-cut assertions remain or a label is kept, e.g.
      // Comp(x := 1, Annotated(Some(l), a, [cut], None)) with keepLabels=false becomes x := 1.
      case Comp(prg1, Annotated(lbl, action, assertionlist, None)) =>
        val rassertions = assertionlist.filterNot(_.anycutassertp)
        val rprog = removeAssertions(prg1, keepLabels)
        if(rassertions.isEmpty && (lbl.isEmpty || !keepLabels)) rprog else Comp(rprog, Annotated(lbl, action, rassertions, None))

      // A leading annotation is handled the same way; when it vanishes mk_compound_pexpr2 joins
      // its optional processed program with the rest.
      case Comp(Annotated(lbl, action, assertionlist, optprog), prg2) =>
        val rassertions = assertionlist.filterNot(_.anycutassertp)
        val optrprog1 = optprog.map(removeAssertions(_, keepLabels))
        val rprog2 = removeAssertions(prg2, keepLabels)
        if(rassertions.isEmpty && (lbl.isEmpty || !keepLabels)) mk_compound_pexpr2(optrprog1, rprog2) else Comp(Annotated(lbl, action, rassertions, optrprog1), rprog2)

      // A label without a program is rejected here, just like a lonely annotation.
      case Labeled3(label, proc, optaction, substlist, None) => throw Usererror(List(Prettyprint.xformat("Invalid lonely label ~A in removeAssertions", prog)))
      case Labeled3(label, proc, optaction, substlist, Some(prg)) =>
        if(keepLabels) Labeled3(label, proc, optaction, substlist, Some(removeAssertions(prg, keepLabels)))
        else removeAssertions(prg, keepLabels)

      case Comp(prog1, prog2) =>
        Comp(removeAssertions(prog1, keepLabels), removeAssertions(prog2, keepLabels))
      case Atomic(movertype, simplebxp, prog) =>
        Atomic(movertype, simplebxp, removeAssertions(prog, keepLabels))
      case Skip => prog
      case Abort => prog
      case Parasg1(_) => prog
      case Call(p, apl) => prog

      // For these programs, we have to recursively descent into the subprograms:
      case ai: AnyIf =>
        val optprog2 = ai.optprog2
        val roptprog2 = optprog2.map(removeAssertions(_, keepLabels))
        ai.AnyIf(ai.bxp, removeAssertions(ai.prog1, keepLabels),
          if(optprog2!=Some(Skip)) (if (roptprog2==Some(Skip)) None else roptprog2) else roptprog2)

      case While(bxp, prog) =>
        While(bxp, removeAssertions(prog, keepLabels))
      case let: AnyLet =>
        let.AnyLet(let.vdl, removeAssertions(let.prog, keepLabels))
      case choose: AnyChoose =>
        choose.AnyChoose(choose.choosevl, choose.simplebxp, removeAssertions(choose.prog, keepLabels), removeAssertions(choose.prog2, keepLabels))
      case por: AnyPor =>
        por.AnyPor(removeAssertions(por.prog1, keepLabels), removeAssertions(por.prog2, keepLabels))

      // Every construct not matched above is rejected.
      case _ => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeAssertions", prog)))
  }

  /** Tries to flatten block structure that has accumulated after assertions have been eliminated.
    * This is merely a code cleanup measure. */
  def flattenLabels(prog: PExpr) : PExpr = prog match {
    // The processed body is flattened into a list; only its first statement stays inside the
    // annotation, e.g. Annotated(l, a, as, Some(Comp(p, q))) becomes Comp(Annotated(l, a, as,
    // Some(p)), q).
    case Annotated(optlabel, optaction, assertionlist, Some(prg)) =>
      flattenLabels(prg).flatten_comp match {
        case headProg :: tailProgs => mk_comp(Annotated(optlabel, optaction, assertionlist, Some(headProg)) :: tailProgs)
      }
    case Annotated(optlabel, optaction, assertionlist, None) => prog

    // Labels are split the same way, so the label covers only the first statement of its former
    // body.
    case Labeled3(label, proc, optaction, substlist, Some(prg)) =>
      flattenLabels(prg).flatten_comp match {
        case headProg :: tailProgs => mk_comp(Labeled3(label, proc, optaction, substlist, Some(headProg)) :: tailProgs)
      }

    // Other constructs are rebuilt with flattened children.
    case Comp(prog1, prog2) =>
      Comp(flattenLabels(prog1), flattenLabels(prog2))
    case Atomic(movertype, simplebxp, prog) =>
      Atomic(movertype, simplebxp, flattenLabels(prog))
    case Skip => prog
    case Abort => prog
    case Parasg1(_) => prog
    case Call(p, apl) => prog
    case If0(bxp, prog1, optprog2) => If0(bxp, flattenLabels(prog1), optprog2.map(flattenLabels))
    case Itlif0(bxp, prog1, optprog2) => Itlif0(bxp, flattenLabels(prog1), optprog2.map(flattenLabels))
    case While(bxp, prog) => While(bxp, flattenLabels(prog))
    case Let(vardecllist, prog) => Let(vardecllist, flattenLabels(prog))
    case Itllet(vardecllist, prog) => Itllet(vardecllist, flattenLabels(prog))
    case Choose(choosevl, simplebxp, prog, prog2) => Choose(choosevl, simplebxp, flattenLabels(prog), flattenLabels(prog2))
    case Itlchoose(choosevl, simplebxp, prog, prog2) => Itlchoose(choosevl, simplebxp, flattenLabels(prog), flattenLabels(prog2))
    case Por(prog, prog2) => Por(flattenLabels(prog), flattenLabels(prog2))
    case Itlpor(prog, prog2) => Itlpor(flattenLabels(prog), flattenLabels(prog2))
    case _ => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeAssertions", prog)))
  }

  /**
   * Removes from every atomic guard those conjuncts that equal an established guard modulo AC; the
   * rest of the program is only rebuilt around it.
   */
  def removeEstablishedGuards(prog: PExpr, establishedGuards: List[Expr]) : PExpr = {
    def rec(p: PExpr) = removeEstablishedGuards(p, establishedGuards)
    prog match {
      // Remove established atomic guards
      case Atomic(movertype, guard, subprog) => {
        // The guard is treated as a disjunction of conjunctions and each disjunct is reduced
        // separately.
        val disjuncts = guard.split_disjunction
        val reducedDisjuncts = disjuncts.map((disj: Expr) => {
          val conjuncts = disj.split_conjunction
          // A conjunct is dropped if some established guard matches it under eql_mod_ac.
          val remaining = conjuncts.filterNot((guard: Expr) => establishedGuards.exists(
            (establishedGuard: Expr) => establishedGuard.eql_mod_ac(guard)))
          // Folding an empty remainder gives true_op, so a disjunct whose conjuncts are all
          // established becomes true.
          remaining.foldRight(GlobalSig.true_op: Expr)((phi: Expr, psi: Expr) => mk_t_f_con_simp(phi, psi))
        })
        // If nothing was removed the original node is returned.
        if(reducedDisjuncts == disjuncts) prog
        else {
          // Example: guard (g1 ∧ g2) ∨ g3 with g1 established gives disjuncts [g2, g3], which are
          // combined again into one disjunction.
          val newguard = reducedDisjuncts.foldRight(GlobalSig.false_op: Expr)((phi: Expr, psi: Expr) => mk_t_f_dis_simp(phi, psi))
          Atomic(movertype, newguard, subprog)
        }
      }

      // recursive cases
      case Comp(prog1, prog2) =>
        // Other constructs only pass the call on to their subprograms.
        Comp(rec(prog1), rec(prog2))
      case If0(bxp, prog1, optprog2) =>
        If0(bxp, rec(prog1), optprog2.map(rec))
      case Itlif0(bxp, prog1, optprog2) =>
        Itlif0(bxp, rec(prog1), optprog2.map(rec))
      case While(bxp, prog) =>
        While(bxp, rec(prog))
      case Let(vardecllist, prog) =>
        Let(vardecllist, rec(prog))
      case Choose(choosevl, simplebxp, prog, prog2) =>
        Choose(choosevl, simplebxp, rec(prog), rec(prog2))
      case Por(prog, prog2) =>
        Por(rec(prog), rec(prog2))
      case Itlchoose(choosevl, simplebxp, prog, prog2) =>
        Itlchoose(choosevl, simplebxp, rec(prog), rec(prog2))
      case Itllet(vardecllist, prog) =>
        Itllet(vardecllist, rec(prog))
      case Itlpor(prog, prog2) =>
        Itlpor(rec(prog), rec(prog2))
      case Itlwhile(bxp, prog) =>
        Itlwhile(bxp, rec(prog))

      // Annotations and labels keep their contents and only their programs are processed.
      case Annotated(optlabel, optaction, assertionlist, Some(prog_)) =>
        Annotated(optlabel, optaction, assertionlist, Some(rec(prog_)))
      case Annotated(_, _, _, None) => prog
      case Labeled3(label, proc, optaction, substlist, Some(prog_)) =>
        Labeled3(label, proc, optaction, substlist, Some(rec(prog_)))
      case Labeled3(_, _, _, _, None) => prog

      // Base statements contain no atomic guard.
      case Parasg1(_) => prog
      case Skip => prog
      case Abort => prog
      case Call(proc, apl) => prog
      // These constructs are rejected rather than passed through.
      case _: Precall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: Pstar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: ReturnProg => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: Throw0 => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: TryCatch => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: When => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: Bcall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: Exprprog => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: Forall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: Loop => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case Pblocked => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      // Cannot do much here
      case _: Rpar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: Apar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: Spar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: Await => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
      case _: IntPar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in removeEstablishedGuards", prog)))
    }
  }

  /* get declared procedures */
  def getSubspecDeclarations(subspecs:List[Spec]): Map[Proc, Procdecl] = {
    // Collects every Procdecl of all given specs; for a procedure declared twice, toMap keeps the
    // last one.
    subspecs.flatMap(_.specdecls).map(_.declprocdecl).filterType[Procdecl].map(procdecl => procdecl.proc -> procdecl).toMap
  }



  def renameProcedure(proc : Proc , oldasmname: Symbol, newasmname: Symbol): Proc = {
    // Only names of the form old name plus underscore are renamed, e.g. with old name A and new
    // name B, A_push becomes B_push, while Ax is left alone; the new procedure is registered in
    // GlobalSig and that entry is returned.
    if (proc.procsym.name.startsWith(oldasmname.name + "_")){
      val newname = newasmname.name+"_"+proc.procsym.name.drop(oldasmname.name.length+1)
      GlobalSig.add_cached_entry(proc.copy(procsym = Symbol(newname)))
    }
    else proc
  }


  /** Rename procedures and rewrite calls, usually Call(p, Apl(...)) -> program.
    * The `rewrite` parameter maps a procedure name in the program p to a function that rewrites the APL where
    * the procedure is called. If you just want to rename procedures without changing anything else, use `Map()`
    * (the empty map).
    * */
  def renameProcedures(pe: PExpr, renaming: Map[Proc, Proc], rewrite: Map[Proc, Apl=>Apl]) : PExpr = pe match {
    // Dispatches programs to renameProceduresProg.
    case p: Prog => renameProceduresProg(p, renaming, rewrite)
    case e: Expr => ???
    case pap : PAp => ???
  }

  def renameProceduresProg(alpha: Prog, renaming: Map[Proc, Proc], rewrite: Map[Proc, Apl=>Apl]) : Prog = {
    def rec(p:PExpr) = renameProcedures(p, renaming, rewrite)
    // Calls can also occur in guards inside diamond formulas, so renaming follows implications,
    // conjunctions and Sdiae; other formulas are returned as they are.
    def renameInGuard(guard: Expr) : Expr = guard match {
      case Imp(phi, psi) => Imp(renameInGuard(phi), renameInGuard(psi))
      case Con(phi, psi) => Con(renameInGuard(phi), renameInGuard(psi))
      case Sdiae(prg, fma, exceptions) => Sdiae(renameProcedures(prg, renaming, rewrite), renameInGuard(fma), exceptions)
      case _ => guard
    }
    alpha match {
      case Skip | Abort | Parasg1(_) => alpha
      case Comp(prog1, prog2) => Comp(rec(prog1), rec(prog2))

      // A match program is rebuilt only if some case body changed by reference.
      case msr@MatchProg(_, _) =>
        val MatchProg(matchvar, matchcases) = msr
        val rmatchcases = smapcar((mc:MatchCase) => (mc match {case MatchCase(lhs, prg) =>
          val rprg = rec(prg)
          if(prg eq rprg) mc else MatchCase(lhs, rprg)
        }), matchcases)
        if(matchcases eq rmatchcases) alpha else MatchProg(matchvar, rmatchcases)
      // The _noeqcheck constructors are used, so these nodes are rebuilt even when children are
      // unchanged.
      case ai: AnyIf => ai.AnyIf_noeqcheck(ai.bxp, rec(ai.prog1), ai.optprog2.map(rec))

      case let: AnyLet => let.AnyLet_noeqcheck(let.vdl, rec(let.prog))
      case choose: AnyChoose =>
        choose.AnyChoose_noeqcheck(choose.choosevl, choose.simplebxp, rec(choose.prog), rec(choose.prog2))
      // Unlike the other rewriters, this one also renames inside the atomic guard.
      case Atomic(movertype, simplebxp, prog) =>
        Atomic(movertype, renameInGuard(simplebxp), rec(prog))
      case por: AnyPor => por.AnyPor_noeqcheck(rec(por.prog1), rec(por.prog2))
      case aw: AnyWhile => aw.AnyWhile_noeqcheck(aw.bxp, rec(aw.prog))

      // The callee is renamed and its argument list rewritten; procedures missing from either map
      // keep their name or arguments.
      case Call(proc, apl) =>
        val newproc: Proc = renaming.getOrElse(proc, proc)
        val newapl: Apl = rewrite.getOrElse(proc, (x:Apl) => x)(apl)
        Call(newproc, newapl)
      case Annotated(optlabel, optaction, assertionlist, Some(prog)) => Annotated(optlabel, optaction, assertionlist, Some(rec(prog)))
      case Annotated(optlabel, optaction, assertionlist, None) => alpha
      // The procedure stored in a label is renamed too, so labels stay in step with the renamed
      // procedure.
      case Labeled3(label, proc, optaction, substlist, optProg) =>
        val newproc = renaming.getOrElse(proc, proc)
        val newOptProg = optProg match {
          case Some(pe) => Some(rec(pe))
          case None => None
        }
        Labeled3(label, newproc, optaction, substlist, newOptProg)

      // Constructs outside the supported subset are rejected; ReturnAsg raises a Typeerror instead
      // of a Usererror.
      case _: Pstar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: Throw0 => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: TryCatch => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: When => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: Bcall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: Exprprog => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: Forall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: Loop => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case Pblocked => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: Precall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: ReturnProg => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: AnyPar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: Await => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: IntPar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in renameProcedures", alpha)))
      case _: ReturnAsg => throw Typeerror("Illegal program in renameProcedures")
    }
  }

  /** Rewrite calls of the procedures in `rewrites`: the called procedure is replaced by the new procedure
    * and the APL of the call is rewritten with the given function.
    * */
  private def rewriteCalls(pe: PExpr, rewrites: Map[Proc, Tuple3[Proc, Fpl, Apl=>Apl]]): PExpr = pe match {
    // Dispatches programs to rewriteCallsProg.
    case p: Prog => rewriteCallsProg(p, rewrites)
    case e: Expr => ???
    case pap : PAp => ???
  }

  private def rewriteCallsProg(alpha: Prog, rewrites: Map[Proc, Tuple3[Proc, Fpl, Apl=>Apl]]): Prog = {
    def rec(p:PExpr) = rewriteCalls(p, rewrites)
    alpha match {
      // Calls of procedures in the map are redirected to the new procedure with their argument
      // list rewritten; the new formal list in the tuple is not used here.
      case Call(proc, apl) =>
        rewrites.get(proc) match {
          case Some((newproc, newfpl, rewriteaplfun)) =>
            val newapl = rewriteaplfun(apl)
            Call(newproc, newapl)
          case None => alpha
        }

      // The remaining cases only rebuild the tree around rewritten calls.
      case aw: AnyWhile => aw.AnyWhile_noeqcheck(aw.bxp, rec(aw.prog))
      case ai: AnyIf => ai.AnyIf_noeqcheck(ai.bxp, rec(ai.prog1), ai.optprog2.map(rec))
      case choose: AnyChoose =>
        choose.AnyChoose_noeqcheck(choose.choosevl, choose.simplebxp, rec(choose.prog), rec(choose.prog2))
      case Comp(prog, prog2) => Comp(rec(prog), rec(prog2))

      case msr@MatchProg(_, _) =>
        val MatchProg(matchvar, matchcases) = msr
        val rmatchcases = smapcar((mc:MatchCase) => (mc match {case MatchCase(lhs, prg) =>
          val rprg = rec(prg)
          if(prg eq rprg) mc else MatchCase(lhs, rprg)
        }), matchcases)
        if(matchcases eq rmatchcases) alpha else MatchProg(matchvar, rmatchcases)

      case por: AnyPor => por.AnyPor_noeqcheck(rec(por.prog1), rec(por.prog2))
      // Guards of atomic blocks and procedures stored in labels are left as they are here.
      case Atomic(movertype, simplebxp, prog) => Atomic(movertype, simplebxp, rec(prog))
      case let: AnyLet => let.AnyLet_noeqcheck(let.vdl, rec(let.prog))
      case Annotated(optlabel, optaction, assertionlist, Some(prog)) => Annotated(optlabel, optaction, assertionlist, Some(rec(prog)))
      case Annotated(optlabel, optaction, assertionlist, None) => alpha
      case Labeled3(label, proc, optaction, substlist, Some(prog)) => Labeled3(label, proc, optaction, substlist, Some(rec(prog)))
      case Labeled3(label, proc, optaction, substlist, None) => alpha
      case Skip | Abort | Parasg1(_) => alpha

      // Unsupported constructs are rejected as in the other rewriters.
      case _: Pstar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: Throw0 => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: TryCatch => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: When => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: Bcall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: Exprprog => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: Forall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: Loop => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case Pblocked => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: Precall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: ReturnProg => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: AnyPar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: Await => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: IntPar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in rewriteCalls", alpha)))
      case _: ReturnAsg => throw Typeerror("Illegal program in rewriteCalls")
    }

  }

  /** Rewrites declarations by removing superfluous variables. Also rewrites the APL where declared procedures are called.
    * @return the modified declarations and the list of new procedures
    */
  private def removeSuperfluousVariables(statevars: List[Xov], decls: List[Opdeclaration0], options: List[DataASMOption]) = {
    // With CompleteState every parameter is kept and the declared procedures are returned
    // unchanged.
    if(options.contains(CompleteState))
      (decls, decls.map(_.declprocdecl.proc))
    else {
      // The graph contains only declared procedures, with an edge for each call from one declared
      // procedure to another.
      val callgraph = new MultiGraph[Proc, DefaultEdge[Proc]]()
      decls.foreach(decl => callgraph.add(decl.declprocdecl.proc))
      decls.foreach((decl: Opdeclaration0) => {
        decl.declprocdecl.prog.get_procnames.foreach((proc: Proc) => if (callgraph.contains(proc)) callgraph.add(DefaultEdge(decl.declprocdecl.proc, proc)))
      })
      val rewrites: List[(Proc, (Proc, Fpl, Apl=>Apl))] = decls.map((decl : Opdeclaration0) => {
        // Get set of variables that are potentially used in `decl`
        val reachable = callgraph.reachableNodes(Set(decl.declprocdecl.proc)).toList
        val usedVars = reachable.flatMap(proc => {
          // get cannot fail because every node of the graph comes from decls.
          val d = decls.find(_.declprocdecl.proc == proc).get
          val prog: PExpr = d.declprocdecl.prog
          // Both the free variables of the precondition and all variables of the body count as
          // used.
          detunion_eq(d.pre.free, prog.allvars)
        })
        val oldProc = decl.declprocdecl.proc
        val oldFpl = decl.declprocdecl.fpl
        val oldFvalueparams = oldFpl.fvalueparams
        val oldFvarparams = oldFpl.fvarparams
        val oldFoutparams = oldFpl.foutparams
        // A parameter is superfluous if it is a state variable and no reachable declaration uses
        // it, e.g. parameters [s1, x], state [s1, s2] and used variables [x] give [s1].
        val superfluous : List[Xov] = detdifference_eq(detintersection_eq(oldFpl.allparams, statevars), usedVars)
        def filter(xov: Xov) = !superfluous.contains(xov)
        def filter2(pair: (Any, Xov)) = filter(pair._2)
        /* Remove any variables that were superfluous from the procedure signature */
        val ProcType(oldModeVal, oldModeVar, oldModeOut, resType) = oldProc.proctype
        // Parameter modes are zipped with the formal parameters by position, so modes and
        // parameters are pruned in step.
        val (newModeVal, _) = oldModeVal.zip(oldFvalueparams).filter(filter2).unzip
        val (newModeVar, _) = oldModeVar.zip(oldFvarparams).filter(filter2).unzip
        val (newModeOut, _) = oldModeOut.zip(oldFoutparams).filter(filter2).unzip
        val newProctype = new ProcType(newModeVal, newModeVar, newModeOut, resType)
        // The pruned type gives a new procedure, which is registered and from then on replaces the
        // old one.
        val newProc = GlobalSig.add_cached_entry(oldProc.copy(proctype=newProctype))
        val newFpl = Fpl(oldFvalueparams.filter(filter), oldFvarparams.filter(filter), oldFoutparams.filter(filter))
        /* Rewrite APLs */
        val rewriteaplfun = (apl : Apl) => {
          val (newAvalueparams, _) = apl.avalueparams.zip(oldFvalueparams).filter(filter2).unzip
          val (newAvarparams, _) = apl.avarparams.zip(oldFvarparams).filter(filter2).unzip
          val (newAoutparams, _) = apl.aoutparams.zip(oldFoutparams).filter(filter2).unzip
          Apl(newAvalueparams, newAvarparams, newAoutparams)
        }
        (oldProc, (newProc, newFpl, rewriteaplfun))
      })

      val rewriteMap: Map[Proc, (Proc, Fpl, Apl=>Apl)] = rewrites.toMap
      // One new procedure per declaration, in declaration order, also when nothing was pruned.
      val newProcs = rewrites.map(_._2._1)

      /* Rewrite declarations. */
      val newDecls = decls.map(decl => rewriteDeclaration(decl, (procdecl : Procdecl) => {
        // Every declaration has an entry because rewriteMap was built from the same list.
        val (proc, fpl) = rewriteMap(procdecl.proc) match {case (a, b, c) => (a,b)}
        /* Rewrite calls in the procedure's program */
        val prog = rewriteCalls(procdecl.prog, rewriteMap)
        procdecl.copy(proc=proc, prog=prog, fpl=fpl)
      }))

      (newDecls, newProcs)
    }
  }

  /** Prepend assertion of (new) atomic guards */
  def assertAtomicGuards(pe: PExpr, atomicGuards: List[Expr]): PExpr = pe match {
    // Dispatches programs to assertAtomicGuardsProg.
    case p: Prog => assertAtomicGuardsProg(p, atomicGuards)
    case e: Expr => ???
    case pap : PAp => ???
  }
  def assertAtomicGuardsProg(alpha: Prog, atomicGuards: List[Expr]): Prog = {
    def rec(p:PExpr) = assertAtomicGuards(p, atomicGuards)
    alpha match {
      case Call(_, _) => alpha
      case Skip | Abort | Parasg1(_) => alpha
      // Conjuncts of the atomic guard that match a given guard modulo AC are asserted as a cut
      // right before the block, e.g. Atomic(m, g1 ∧ g2, p) with guards [g2] becomes Comp(assert
      // g2, Atomic(m, g1 ∧ g2, p)); the block body is not searched.
      case Atomic(movertype, simplebxp, prog) => {
        val conjuncts: List[Expr] = simplebxp.split_conjunction
        val assertable: List[Expr] = conjuncts.filter((guard: Expr) => atomicGuards.exists((atomicGuard: Expr) => atomicGuard.eql_mod_ac(guard)))
        val assertableExpr = mk_t_f_conjunction(assertable)
        // If no conjunct matches, the conjunction is true and the block is returned without an
        // assertion.
        if(assertableExpr.truep) alpha
        else Comp(Assert.mkgencutassertprog(assertableExpr), alpha)
      }

      // The remaining cases only rebuild the tree around the asserted blocks.
      case Comp(prog1, prog2) => Comp(rec(prog1), rec(prog2))

      case msr@MatchProg(_, _) =>
        val MatchProg(matchvar, matchcases) = msr
        val rmatchcases = smapcar((mc:MatchCase) => (mc match {case MatchCase(lhs, prg) =>
          val rprg = rec(prg)
          if(prg eq rprg) mc else MatchCase(lhs, rprg)
        }), matchcases)
        if(matchcases eq rmatchcases) alpha else MatchProg(matchvar, rmatchcases)
      case aw: AnyWhile => aw.AnyWhile_noeqcheck(aw.bxp, rec(aw.prog))
      case ai: AnyIf => ai.AnyIf_noeqcheck(ai.bxp, rec(ai.prog1), ai.optprog2.map(rec))

      case let: AnyLet => let.AnyLet_noeqcheck(let.vdl, rec(let.prog))
      case choose: AnyChoose =>
        choose.AnyChoose_noeqcheck(choose.choosevl, choose.simplebxp, rec(choose.prog), rec(choose.prog2))
      case por: AnyPor => por.AnyPor_noeqcheck(rec(por.prog), rec(por.prog2))

      case Annotated(optlabel, optaction, assertionlist, Some(prog)) => Annotated(optlabel, optaction, assertionlist, Some(rec(prog)))
      case Annotated(_, _, _, None) => alpha
      case Labeled3(label, proc, optaction, substlist, Some(prog)) => Labeled3(label, proc, optaction, substlist, Some(rec(prog)))
      case Labeled3(_, _, _, _, None) => alpha

      // Unsupported constructs are rejected as in the other rewriters.
      case _: Pstar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: Throw0 => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: TryCatch => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: When => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: Bcall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: Exprprog => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: Forall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: Loop => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case Pblocked => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: Precall => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: ReturnProg => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))

      case _: AnyPar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: Await => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: IntPar => throw Usererror(List(Prettyprint.xformat("Invalid program ~A in assertAtomicGuards", alpha)))
      case _: ReturnAsg => throw Typeerror("Illegal program in assertAtomicGuards")
    }
  }

  /** Add labels to a declaration of a concurrent program. */
  def labelConcurrentDeclaration(decl: Opdeclaration0, lblPrefixes: Map[Symbol, Option[String]],lbloptions:LabelOptions): Opdeclaration0 = {
    // Labels the body with the procedure's prefix, its procedure and all its formal parameters,
    // using the given label options.
    rewriteDeclaration(decl, (procdecl:Procdecl) => {
      val Procdecl(proc, fpl, prog) = procdecl
      // A missing entry and an entry of None are both treated as having no unique prefix.
      if(lblPrefixes.contains(proc.procsym) && lblPrefixes(proc.procsym)!=None){
        val lprog = ProgLabelling.labelProg(prog, lblPrefixes(proc.procsym).get, proc ,fpl.allparams,lbloptions)
        Procdecl(proc, fpl, lprog)
      }
      else {
        // The skip is only reported on standard output; the declaration is returned unchanged.
        println(Prettyprint.xformat("Could not find an unique label prefix for procedure ~A. Re-labelling of reduced declaration will be skipped.", procdecl.proc))
        procdecl
      }
    })
  }

  /**
   * Turns the old ASM's label assertions into assumptions for the reduced ASM, but only when
   * labels are kept with a non-empty list of annotation kinds.
   */
  private def extractKeptAssertions(options: List[DataASMReductionOption], specname : String,
                            establishedAssertions: List[LabelRangedAssertions0]): List[LabelRangedAssertions0] = {
    // Invariants become assumed invariants, established cut formulas become assumptions and
    // assumptions stay; everything else is dropped.
    def convertLabelAssertions(labelAsserts : LabelRangedAssertions0, keepInvs: Boolean, keepEstablishedCuts: Boolean) : Option[LabelRangedAssertions0] = {
      val labelranges = labelAsserts.labelrangelist
      val convertedAssertions = labelAsserts.assertions.flatMap((assertion: Assertion) => assertion match {
        case InvariantAssertion(scope, invariant, exceptions, optwfbound) if keepInvs =>
          List(AssumeInvariantAssertion(scope, invariant, exceptions, optwfbound))
        case establish: EstablishAssertion if keepEstablishedCuts =>
          List(AssumeAssertion(establish.scope, establish.cutfma))
        case assume: AssumeAssertion if keepEstablishedCuts =>
          List(assume)
        case _ =>
          List()
      })
      // A label range with no remaining assertions is dropped; kept ones are attributed to the new
      // spec name with an empty second name.
      if(convertedAssertions.isEmpty) None else Some(LabelRangedAssertions0(specname, "", labelranges, convertedAssertions))
    }

    // Only the first option with keeplabelp is looked at; if it is not a KeepLabels, nothing is
    // kept.
    options.find(_.keeplabelp) match {
      case Some(keepLabels: KeepLabels) if keepLabels.keepAnnotations.nonEmpty => {
        val annotationTypes = keepLabels.keepAnnotations
        // Invariants and cuts are decided separately from the listed annotation kinds.
        val keepInvs = annotationTypes.contains(kiv.spec.Invariants)
        val keepCuts = annotationTypes.contains(kiv.spec.Cuts)
        establishedAssertions.flatMap(labelAsserts => convertLabelAssertions(labelAsserts, keepInvs, keepCuts))
      }
      case _ => Nil
    }
  }
}
