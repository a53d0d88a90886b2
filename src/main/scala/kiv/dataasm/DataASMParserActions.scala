/*
 * Turns what the parser read into typed data ASM specifications: plain, reduced, refinement and
 * renaming. The mk_pre* methods run while parsing. They sort keyword-tagged items into pre-objects
 * and reject missing, duplicate or conflicting parts with Parsererror. The make_* methods later
 * type those pre-objects with the typing methods of Parse, such as tinferbool and tinfer_expr.
 * They raise Typeerror for typing problems and hand the typed parts to ProofObligations, Reduced
 * or Refinement to build the specification.
 */
package kiv.dataasm

import kiv.expr.{Expr, InstOp, NamedExpr, Op, OpXovConstrs, Xov}
import kiv.parser._
import kiv.prog.{AuxiliaryOperation0, InitializationOperation, InterfaceOperation, InternalOperation1, Opdeclaration0,
                 OpdeclsWithAssertions, OperationType, RecoveryOperation}
import kiv.prog.ProcPdlConstrs.mkprocdecl
import kiv.signature.{Csignature, GlobalSig}
import kiv.spec.{AuxiliaryContractRestatement0, ConcurrentDataASM, CrashSpecification, DataASMReductionOption, DataASMReductionSpec6,
                 DataASMRenamingSpec, DataASMSpec7, DataASMType, DeadlockFreedom, InterfaceContractRestatement0,
                 LabelRangedAssertions0, LockFreedom, NoTerminationCriterion, ProcOrProgMapping, ProcRestricted,
                 ReducedDataASMSpec, SequentialDataASM, Spec, Varren}
import kiv.util.{Parsererror, Typeerror}
import kiv.dataasm.reductions.Reduced
import kiv.dataasm.refinement.Refinement

/** The parser's constructors of data ASM specifications (see ParserActions.convertPreSpecToSpec). */
trait DataASMParserActions {
  // This trait can only be mixed into Parse; tinferbool, tinfer_expr, sym, symloc,
  // mkparsedpreproc, mkprefpl, newprexov and tinfer_procdecl_contract all come from it.
  this: Parse =>

  /**
   * A data ASM specification (ProofObligations.mkdataasmspec): the theorems and axioms converted,
   * the state variables with the types the parser gave them, the parsed data ASM type, crash
   * specification and declarations typed. Nothing is established by a new data ASM; the crash
   * specification holds no classifier, local or global crash or synced-when, its recovery is the
   * recovery operation among the declarations. The proof obligations are not generated here.
   */
  def make_dataasmspec(specname: String, asmname: Symbol, speclist: List[SpecAndLocation], speccomment: String,
                       csig: Csignature, axiomlist: List[PreSeqTheorem], submachinelist: List[SymbolAndLocation],
                       theoremlist: List[PreTheorem], options: List[PreDataASMOption], statevars: List[PreAnyXov],
                       localstatevars: List[PreAnyXov], ghoststatevars: List[PreAnyXov], threadid: Option[PreAnyXov],
                       dataasmtype: PreDataASMType, crashspec: PreCrashSpecification,
                       declsWA: List[PreASMDeclsWithAssertions], prespec: PreDataASMSpec,
                       presignature: Option[PreSignature]): Spec = {
    // The axioms are converted against prespec; the theorems are split into sequent and contract
    // kinds, which travel separately to mkdataasmspec.
    val axioms = PreTheorems.preTheoremsToTheorems(axiomlist, Nil, prespec)
    val (preseqtheorems, precontracttheorems) = PreTheorems.splitPreTheoremTypes(theoremlist)
    // Each block of declarations keeps its grouping: its operations are typed one by one, and its
    // labelled assertions are named with specname.
    val opdeclsWA = declsWA.map(dwa => OpdeclsWithAssertions(dwa.preASMDecls.map(preASMDeclarationToOpdeclaration),
                                                             dwa.preLabAssertions.map(_.toLabelRangedAssertions(specname))))
    // All operations of all blocks in one list, in declaration order, searched for the
    // initialization and recovery operations.
    val opdecls = opdeclsWA.flatMap(_.opdeclarationlist)
    // For each operation whose kind f matches, pairs its procedure with the condition f extracts
    // from the kind.
    def restricted(f: PartialFunction[OperationType, Expr]): List[ProcRestricted] =
      opdecls.collect { case d if f.isDefinedAt(d.decltype) => ProcRestricted(d.declprocdecl.proc, f(d.decltype)) }
    // Zero or several initialization operations both fail; the message gives the count, e.g. "not
    // 0" or "not 2".
    val initproc = restricted({ case InitializationOperation(c) => c }) match {
      case List(init) => init
      case inits => throw Typeerror(List("The data ASM " + asmname.name + " needs exactly one initialization operation, not " + inits.length))
    }
    // A recovery operation is optional; it becomes the crash specification's recovery, and two or
    // more fail.
    val recoveryproc = restricted({ case RecoveryOperation(c) => c }) match {
      case Nil => None
      case List(rec) => Some(rec)
      case _ => throw Typeerror(List("The data ASM " + asmname.name + " has more than one recovery operation"))
    }
    // Types an optional formula as boolean; None stays None.
    def fma(pe: Option[PreExpr]): Option[Expr] = pe.map(tinferbool)
    val submachines = Submachines.getSubmachines(speclist.map(_.spec))
    // Full state order: own state, local, ghost, thread id, then each submachine's global full
    // state; dataASMTypeOf checks ownership against this list.
    val fullstate = (statevars ::: localstatevars ::: ghoststatevars ::: threadid.toList).map(typedxov) :::
      submachines.flatMap(_.globalFullState)
    // A missing sync predicate or crash restriction becomes true here, while a missing crash
    // predicate or domain stays None.
    val crash = CrashSpecification(fma(crashspec.crashpred), fma(crashspec.crashdomain), crashspec.withcrashneutrality,
                                   fma(crashspec.syncedpred).getOrElse(GlobalSig.true_op),
                                   fma(crashspec.reexecrestriction).getOrElse(GlobalSig.true_op), crashspec.introducingsynced,
                                   None, None, false, None, None, None, recoveryproc)
    // The state variables are typed again by typedxov, which gives the same variables as for
    // fullstate; the raw theorem list is passed beside the converted theorems.
    ProofObligations.mkdataasmspec(specname, asmname, speclist.map(_.spec), submachinelist.map(_.sym), csig, axioms,
                                   preseqtheorems.map(_.toTheorem), theoremlist,
                                   preseqtheorems.flatMap(_.prelemmavariants.map(_.toLemmaVariant)),
                                   precontracttheorems.map(_.toContractTheorem), Nil, options.map(_.toDataASMOption),
                                   threadid.map(typedxov), statevars.map(typedxov), localstatevars.map(typedxov),
                                   ghoststatevars.map(typedxov), initproc, dataASMTypeOf(dataasmtype, fullstate, submachines), crash,
                                   opdeclsWA, Nil,
                                   speccomment, Some(prespec), false)
  }

  /** A reduced data ASM (Reduced.mkreduceddataasmspec) with its parsed data ASM type, contract
   *  restatements and assertions typed. */
  def make_reduceddataasmspec(specname: String, asmname: SymbolAndLocation, speclist: List[Spec], csig: Csignature,
                              dataasmtype: PreDataASMType, options: List[DataASMReductionOption],
                              contracts: List[PreContractRestatement], labassertions: List[PreLabAssertion]): Spec = {
    // Every restatement has its strengthened pre, guarantee, atomic guards and post typed as
    // boolean formulas.
    val restatements = contracts.map { c =>
      val (pre, guar, guards, post) = (tinferbool(c.strengthenedPre), tinferbool(c.strengthenedGuar),
                                       c.atomicGuards.map(tinferbool), tinferbool(c.strengthenedPost))
      // An interface restatement carries only the formulas; an auxiliary one also carries its
      // with-invariants flag and its invariant names as symbols.
      c match {
        case _: PreInterfaceContractRestatement => InterfaceContractRestatement0(c.declname.str, pre, guar, guards, post)
        case a: PreAuxiliaryContractRestatement =>
          AuxiliaryContractRestatement0(c.declname.str, a.withInvariants, a.invariantNames.map(n => sym(n)), pre, guar, guards, post)
      }
    }
    // The state for ownership typing comes from the first DataASMReductionSpec6 among the used
    // specifications. Without one, the state is empty, so any owned expression finds no state
    // variable and is rejected.
    val (fullstate, submachines) = speclist.collectFirst { case r: DataASMReductionSpec6 => r.dataasm } match {
      case Some(d) => (d.globalFullState ::: d.localstate ::: d.threadid.toList, d.availablesubmachines)
      case None => (Nil, Nil)
    }
    Reduced.mkreduceddataasmspec(specname, asmname.sym, speclist, csig, dataASMTypeOf(dataasmtype, fullstate, submachines), options, restatements,
                                 labassertions.map(_.toLabelRangedAssertions(specname)))
  }

  /** The variable of a state variable as the parser typed it. */
  private def typedxov(x: PreAnyXov): Xov = x match {
    // A plain parsed variable already carries its typed variable.
    case p: PreXov => p.xov
    // A polymorphic variable counts only once the parser has fixed its type, that is, when its xov
    // is not null.
    case p: PrePolyXov if p.xov != null => p.xov
    // Any other variable fails at its own location.
    case _ => throw Typeerror(List("The state variable " + x.xovsym.name + " has no type"), x.location)
  }

  /**
   * The data ASM type as parsed, typed; nothing of it is established yet. An owned expression
   * guards the one state variable (of state, the full state with the submachines') that it is
   * part of, an owned submachine its full state; the variables of an invariant expression that are
   * not in state are quantified. No owner sort is read.
   */
  def dataASMTypeOf(t: PreDataASMType, state: List[Xov], submachines: List[Machine]): DataASMType = {
    // Named invariants are typed as boolean formulas and keep their names, for both kinds of ASM.
    val invariants = t.namedInvariants.map(n => NamedExpr(n.name.str, tinferbool(n.expr)))
    t match {
      // A sequential ASM takes only the invariants and the typed rely condition; its remaining
      // parts are empty or true.
      case s: PreSequentialDataASM => SequentialDataASM(invariants, Nil, tinferbool(s.rely), GlobalSig.true_op)
      case c: PreConcurrentDataASM =>
        // Each termination criterion maps to its typed counterpart; deadlock and lock freedom
        // carry a boolean formula.
        val termination = c.terminationCriterion match {
          case PreNoTerminationCriterion => NoTerminationCriterion
          case PreDeadlockFreedom(e, _) => DeadlockFreedom(tinferbool(e))
          case PreLockFreedom(e, _) => LockFreedom(tinferbool(e))
        }
        // A given ownership predicate must type to an instantiated operation; a generated one is
        // not accepted here and fails.
        def predicate(p: OwnershipPredicate): Option[Op] = p match {
          case NoOwnershipPredicate => None
          case GivenOwnershipPredicate(preop) => tinfer_expr(preop) match {
            case InstOp(op: Op, _) => Some(op)
            case e => throw Typeerror(List("The ownership predicate " + e + " is no operation"), preop.location)
          }
          case GeneratedOwnershipPredicate(sym) => throw Typeerror(List("The ownership predicate " + sym.name + " is not given"))
        }
        val fields = c.ownershipfields.map(f => OwnershipField(tinfer_expr(f.field), predicate(f.predicate)))
        val ownedexprs = c.ownershiphierarchy.map { o =>
          val ownee = tinfer_expr(o.ownee)
          // The owned expression must have exactly one free state variable. Example: free {a, i}
          // with only a in state guards a. Free {a, b} with both in state fails, and so do free
          // variables with none in state.
          val guarded = ownee.free.filter(state.contains) match {
            case List(x) => x
            case _ => throw Typeerror(List("An owned expression must be part of exactly one state variable"), o.ownee.location)
          }
          ExprOwnedBy(ownee, tinfer_expr(o.owner), guarded, predicate(o.predicate))
        }
        // An owned submachine is looked up by name among submachines, and its global full state is
        // recorded as owned.
        val ownedasms = c.asmownershiphierarchy.map { o =>
          val machine = submachines.find(_.name == o.ownee.sym).getOrElse(
            throw Typeerror(List(o.ownee.sym.name + " is no submachine"), o.ownee.loc))
          ASMOwnedBy1(o.ownee.sym, tinfer_expr(o.owner), machine.globalFullState, predicate(o.predicate))
        }
        val invexprs = c.invariantexpressions.map { pe =>
          val e = tinfer_expr(pe)
          // Quantified variables are the free variables outside the state. Example: free {x, s}
          // with s in state gives [x].
          InvariantExpression(e, e.free.filterNot(state.contains))
        }
        // A missing idle predicate becomes true; isFinal comes from the "final concurrent" kind.
        ConcurrentDataASM(c.isFinal, invariants, Nil, tinferbool(c.rely), GlobalSig.true_op,
                          c.idle.map(tinferbool).getOrElse(GlobalSig.true_op), GlobalSig.true_op, termination,
                          c.atomicguards.map(tinferbool), None, fields, ownedexprs, Nil, ownedasms, invexprs, Nil)
    }
  }

  /** An operation of a data ASM: its procedure declaration (the value parameters given as the
   *  only ones of a procedure without reference parameters become its output parameters), kind
   *  and contract, typed together. */
  def preASMDeclarationToOpdeclaration(d: PreASMDeclaration): Opdeclaration0 = {
    // Builds the procedure from its parsed symbol; its type decides below whether the parameters
    // are rearranged.
    val proc = mkparsedpreproc(d.procsym).proc
    // If no output parameters are given and the procedure type has no mvarparams, the fvarparams
    // move to foutparams. Example: fvarparams (x) and no foutparams becomes no fvarparams and
    // foutparams (x); value parameters stay as they are.
    val prefpl = if (d.fpl.foutparams.isEmpty && proc.proctype.mvarparams.isEmpty) d.fpl.copy(fvarparams = Nil, foutparams = d.fpl.fvarparams)
                 else d.fpl
    // The body, parameters and contract are typed together, starting from empty variable
    // environments.
    val (prog, fpl, contract) = tinfer_procdecl_contract(d.preprog, prefpl, Map(), List(Map()), Map(), d.contract)
    // The operation kind is chosen by the parsed kind; conditions are typed as boolean formulas,
    // and thread id expressions are typed when present.
    val optype = d.typ match {
      case PreInterfaceOperation(_) => InterfaceOperation
      case PreInitializationOperation(c, _) => InitializationOperation(tinferbool(c))
      case PreRecoveryOperation(c, _) => RecoveryOperation(tinferbool(c))
      case PreInternalOperation(c, tid, _) => InternalOperation1(tinferbool(c), tid.map(tinfer_expr))
      case PreAuxiliaryOperation(all, names, tid, _) => AuxiliaryOperation0(all, names.map(n => sym(n)), tid.map(tinfer_expr))
    }
    // The operation's comment is left empty.
    Opdeclaration0(d.declname.str, mkprocdecl(proc, fpl, prog), optype, contract, "")
  }

  /** The data ASM type from its kind (sequential if none is given) and its items by their keywords. */
  def mk_predataasmtype(kind: Option[StringAndLocation], items: List[(StringAndLocation, AnyRef)]): PreDataASMType = {
    // Collects every value given under keyword kw, in the order read; the cast to T is not checked
    // at this point.
    def all[T](kw: String): List[T] = items.filter(_._1.str == kw).map(_._2.asInstanceOf[T])
    // Allows at most one item with keyword kw; for a duplicate, the error points at the second
    // occurrence.
    def one(kw: String): Option[(StringAndLocation, PreExpr)] = items.filter(_._1.str == kw) match {
      case Nil => None
      case List((k, e: PreExpr)) => Some((k, e))
      case l => throw Parsererror(List("The data ASM type has more than one " + kw), l(1)._1.loc)
    }
    // All invariant items are concatenated into one list.
    val invariants = all[List[NamedPreExpr]]("invariants").flatten
    // A missing rely condition becomes true.
    val rely = one("rely condition").map(_._2).getOrElse(PreOp.true_preop)
    val termination = (one("deadlock freedom"), one("lock freedom")) match {
      case (None, None) => PreNoTerminationCriterion
      case (Some((k, e)), None) => PreDeadlockFreedom(e, List(k))
      case (None, Some((k, e))) => PreLockFreedom(e, List(k))
      // Giving both criteria fails at the lock freedom keyword.
      case (_, Some((k, _))) => throw Parsererror(List("A data ASM has deadlock freedom or lock freedom, not both"), k.loc)
    }
    // The kind keyword comes first, followed by the item keywords; the two termination keywords
    // are left out because the criterion carries them.
    val keywords = kind.toList ::: items.map(_._1).filterNot(k => k.str == "deadlock freedom" || k.str == "lock freedom")
    // With no kind or kind "sequential", only invariants and the rely condition are allowed; the
    // first other item fails at its keyword.
    if (kind.forall(_.str == "sequential")) {
      items.find(i => i._1.str != "invariants" && i._1.str != "rely condition").foreach(i =>
        throw Parsererror(List("A sequential data ASM has no " + i._1.str), i._1.loc))
      PreSequentialDataASM(invariants, rely, keywords)
    } else
      // Every other kind is concurrent; only "final concurrent" sets the final flag.
      PreConcurrentDataASM(kind.get.str == "final concurrent", invariants, rely, one("idle predicate").map(_._2), termination,
                           all[List[PreExpr]]("atomic guards").flatten, all[List[PreOwnershipField]]("ownership fields").flatten,
                           all[List[PreExprOwnedBy]]("ownership hierarchy").flatten, all[List[PreASMOwnedBy]]("asm ownership hierarchy").flatten,
                           all[List[PreExpr]]("invariant expressions").flatten, keywords)
  }

  /** The crash specification from its items by their keywords. */
  def mk_precrashspec(items: List[(StringAndLocation, AnyRef)]): PreCrashSpecification = {
    // Allows at most one item per keyword and casts its value to T; a duplicate fails at its
    // second occurrence.
    def one[T](kw: String): Option[T] = items.filter(_._1.str == kw) match {
      case Nil => None
      case List((_, x)) => Some(x.asInstanceOf[T])
      case l => throw Parsererror(List("The crash specification has more than one " + kw), l(1)._1.loc)
    }
    // The crash predicate comes with an optional crash domain.
    val crash = one[(PreExpr, Option[PreExpr])]("crash predicate")
    val synced = one[PreExpr]("sync predicate")
    val introducing = one[PreExpr]("introducing sync predicate")
    // A given sync predicate and an introduced one together fail at the location of the first
    // item.
    if (synced.isDefined && introducing.isDefined)
      throw Parsererror(List("A crash specification has a sync predicate or introduces one, not both"), items.head._1.loc)
    // The sync predicate is the given one or else the introduced one, with introducing recording
    // which. For crash neutrality only its presence counts.
    PreCrashSpecification(crash.map(_._1), crash.flatMap(_._2), one[AnyRef]("with crash neutrality").isDefined,
                          synced.orElse(introducing), one[PreExpr]("crash restriction"), introducing.isDefined, items.map(_._1))
  }

  /** The parts of a contract as read (pre, guarantee and post, each a keyword and its formula). */
  private def contractparts(contract: Option[(List[StringAndLocation], PreExpr, List[(StringAndLocation, PreExpr)])]): List[(StringAndLocation, PreExpr)] =
    // Only one keyword may precede the first formula, and the error points at the second. Every
    // keyword must be pre, guarantee or post. Duplicates are kept.
    contract.toList.flatMap { case (words, first, more) =>
      if (words.length > 1) throw Parsererror(List("Syntax error: unexpected \"" + words(1).str + "\""), words(1).loc)
      val parts = (words.head, first) :: more
      parts.find(p => !List("pre", "guarantee", "post").contains(p._1.str)).foreach(p =>
        throw Parsererror(List("Syntax error: unexpected \"" + p._1.str + "\", expected pre, guarantee or post"), p._1.loc))
      parts
    }

  /**
   * Returns the first formula under key, or None if the key is missing; later duplicates are
   * ignored.
   */
  private def part(parts: List[(StringAndLocation, PreExpr)], key: String): Option[PreExpr] = parts.find(_._1.str == key).map(_._2)

  /**
   * An operation of a data ASM as read: its kind, procedure (declared in the signature) with its
   * parameters (value; reference; output) and body, and its contract.
   */
  def mk_preasmdecl(optype: PreASMOperationType, proc: StringAndLocation, params: List[List[PreExpr]], body: PreProg,
                    contract: Option[(List[StringAndLocation], PreExpr, List[(StringAndLocation, PreExpr)])],
                    semicolon: StringAndLocation): PreASMDeclaration = {
    // Each parameter must be a parsed variable; otherwise the error points at the parameter, or at
    // the procedure name if it has no location.
    def xovs(l: List[PreExpr]): List[PreXov] = l map {
      case x: PreXov => x
      case e => throw Parsererror(List("A parameter must be a variable of the signature"), e.location.getOrElse(proc.loc))
    }
    // The parsed procedure is used here only for its result type.
    val preproc = mkparsedpreproc(symloc(proc))
    val parts = contractparts(contract)
    // The three parameter lists are taken by position. The contract gets only pre, guarantee and
    // post; its other parts stay None or Nil.
    PreASMDeclaration(proc, symloc(proc), mkprefpl(xovs(params(0)), xovs(params(1)), xovs(params(2))), optype,
                      PreContract(part(parts, "pre"), part(parts, "guarantee"), None, Nil, part(parts, "post"), Nil, parts.map(_._1)),
                      body, semicolon, preproc.proc.proctype.resulttype.typetopretype)
  }

  /** The restatement, in a reduced data ASM, of the contract of an interface or auxiliary operation. */
  def mk_prerestatement(optype: PreASMOperationType, proc: StringAndLocation,
                        contract: Option[(List[StringAndLocation], PreExpr, List[(StringAndLocation, PreExpr)])]): PreContractRestatement = {
    val parts = contractparts(contract)
    optype match {
      // Records the operation's kind keywords first, then the contract keywords.
      case PreInterfaceOperation(kws) =>
        PreInterfaceContractRestatement(proc, part(parts, "pre"), part(parts, "guarantee"), Nil, part(parts, "post"), kws ::: parts.map(_._1))
      case PreAuxiliaryOperation(all, names, _, kws) =>
        PreAuxiliaryContractRestatement(proc, all, names, part(parts, "pre"), part(parts, "guarantee"), Nil, part(parts, "post"),
                                        kws ::: parts.map(_._1))
      // Any other operation kind fails at its first keyword.
      case _ => throw Parsererror(List("Only the contract of an interface or auxiliary operation is restated"), optype.keywordTokens.head.loc)
    }
  }

  /** A data ASM refinement (Refinement.mkdataasmrefinementspec). The sequent theorems are converted
   *  here; their lemma variants and the contract theorems are generated by the refinement, the
   *  contracts after its proof obligations, with the parsed specification finding base contracts. */
  def make_dataasmrefinementspec(specname: String, exportspec: SpecAndLocation, importspec: SpecAndLocation,
                                 usedspeclist: List[SpecAndLocation], comment: String, presignature: PreSignature,
                                 procmappings: List[ProcOrProgMapping], abs: (Expr, PreExpr),
                                 internalequivalence: Option[(Expr, PreExpr)], recoveryrestriction: Option[(Expr, PreExpr)],
                                 theoremlist: List[PreTheorem], prespec: Option[PreDataASMRefinementSpec],
                                 labassertions: List[LabelRangedAssertions0]): Spec = {
    // Only the sequent theorems are converted here; contract theorems and lemma variants are
    // converted but built on by the refinement.
    val (preseqtheorems, precontracttheorems) = PreTheorems.splitPreTheoremTypes(theoremlist)
    // Only the typed expression of abs, the internal equivalence and the recovery restriction is
    // used; their parsed forms are dropped.
    Refinement.mkdataasmrefinementspec(specname, exportspec.spec, importspec.spec, usedspeclist.map(_.spec), comment,
                                       presignature.csignature, procmappings, abs._1, internalequivalence.map(_._1),
                                       recoveryrestriction.map(_._1), preseqtheorems.map(_.toTheorem), theoremlist,
                                       preseqtheorems.flatMap(_.prelemmavariants.map(_.toLemmaVariant)),
                                       precontracttheorems.map(_.toContractTheorem), prespec, labassertions)
  }

  /** The data ASM that a data ASM renaming renames. */
  private def renameddataasm(spec: Spec): DataASMSpec7 = spec match {
    // A reduction, reduced ASM or earlier renaming is unwrapped to the data ASM it holds, so
    // renamings can be stacked.
    case d: DataASMSpec7 => d
    case r: DataASMReductionSpec6 => r.dataasm
    case r: ReducedDataASMSpec => r.reduceddataasm
    case r: DataASMRenamingSpec => r.renamedASM
    case _ => throw Typeerror(List("The specification of a data ASM renaming must be a data ASM specification"))
  }

  /** The renaming of the machine oldname of the data ASM spec (the ASM or a submachine) and of its
   *  state variables (by their names, among those of the ASM and its submachines). */
  def mk_predataasmrenaming(spec: Spec, oldname: StringAndLocation, oldstate: List[StringAndLocation], newname: StringAndLocation,
                            newstate: List[StringAndLocation]): PreDataASMRenaming = {
    // Candidate variables are the ASM's state, local and ghost variables, then those of each
    // available submachine.
    val dataasm = renameddataasm(spec)
    val vars = dataasm.state ::: dataasm.localstate ::: dataasm.ghoststate :::
      dataasm.availablesubmachines.flatMap(m => m.state ::: m.localstate ::: m.ghoststate)
    // Each old name resolves to the first variable with that name; an unknown name fails at its
    // location.
    val old = oldstate.map(sl => PreXov(vars.find(_.xovsym.name == sl.str).getOrElse(
      throw Parsererror(List(sl.str + " is no state variable of the data ASM " + dataasm.name.name), sl.loc)), sl.loc))
    // The new state variables are built untyped; make_dataasmrenamingspec gives them types.
    PreDataASMRenaming(symloc(oldname), old, symloc(newname), newstate.map(newprexov(_, None)))
  }

  /** The data ASM of originalSpec with the machines and state variables renamed as renaming says,
   *  one renaming after the other. */
  def make_dataasmrenamingspec(specname: String, originalSpec: SpecAndLocation, renaming: List[PreDataASMRenaming]): Spec = {
    val dataasm = renameddataasm(originalSpec.spec)
    // Each renaming applies to the result of the previous one, and the variable renamings
    // accumulate in the same order.
    val (renamed, varrens) = renaming.foldLeft((dataasm, List[Varren]()))((acc, ren) => {
      // The renaming is checked before any new variable is built.
      ren.checkStateRenaming()
      val oldstate = ren.oldState.map(_.xov)
      // New and old variables are paired by position; each new variable takes the old one's type
      // and flexibility.
      val newstate = (oldstate zip ren.newState).map { case (x, px) => OpXovConstrs.mkcachedxov(px.xovsym, x.typ, x.flexiblep) }
      (acc._1.renameASM(ren.oldName.sym, oldstate, ren.newName.sym, newstate),
       acc._2 ::: (oldstate zip newstate).map { case (x, y) => Varren(x, y, "") })
    })
    // The new spec name is kept only if the result is still a DataASMSpec7; otherwise the
    // unrenamed ASM is used.
    val renamedASM = renamed.setSpecname(specname) match {
      case d: DataASMSpec7 => d
      case _ => renamed
    }
    // The machine-name map is built with toMap, so for a repeated old name the last renaming wins.
    DataASMRenamingSpec(specname, originalSpec.spec, dataasm, renamedASM, varrens,
                        renaming.map(ren => ren.oldName.sym -> ren.newName.sym).toMap)
  }
}
