/*
 * Builds a reduction specification on top of a concurrent data ASM and derives the mover proof
 * obligations that justify it. mkdataasmreductionspec resolves the base ASM, optionally inlines
 * calls, and collects the affected statements of every concurrently reachable procedure, merging
 * duplicates with insertAS and addPre. It fills each statement's mutable read and write sets
 * through readwrite and computeReadWrittenGlobal, and only then sorts statements into left and
 * right movers with isAtomicMover. move turns each conflicting pair into a commutation sequent,
 * and each sequent becomes a numbered Theorem. The read and write sets must be assigned before
 * move runs, because move decides from them whether a pair interferes at all.
 */
package kiv.dataasm.reductions

import kiv.dataasm.Utils._
import kiv.expr._
import kiv.expr.FormulaPattern.{Dis, Eq, Imp, Neg}
import kiv.parser.Machine
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.proof.{Seq, TreeConstrs}
import kiv.signature.{Csignature, DefNewSig}
import kiv.spec._
import kiv.util.{Parsererror, Primitive, Typeerror, Usererror}
import kiv.dataasm.MakeStaticSeq.static_seq_specvars
import kiv.dataasm._
import kiv.signature.GlobalSig.true_op
import kiv.prog.SpecAssertions.{annotations_speclist, extractAnnotations, labvars_speclist}
import kiv.util.ScalaExtensions._

import scala.collection.mutable.HashMap

object Reductions {

  /**
   * Computes the parts of the global state read and written by a procedure as well as all global state variables
   * of the machine the procedure belongs to.
   * @param decl The procedure declaration.
   * @param submachine The machine that declares the procedure.
   * @return First component are the global state variables of the submachine that are read by the procedure,
   *         second component are the global state variables of the submachine that are written by the procedure,
   *         third component is the full global state of the submachine without the thread id.
   */
  def computeReadWrittenGlobal(decl: Procdecl, submachine: Machine): (List[Xov], List[Xov], List[Xov]) = {
    val submachineGlobalFullStateWithoutTid = submachine.globalFullStateWithoutTid
    val readstate = Primitive.detintersection_eq(decl.prog.progvars, submachineGlobalFullStateWithoutTid)
    val writtenstate = Primitive.detintersection_eq(decl.prog.asgvars, submachineGlobalFullStateWithoutTid)
    (readstate, writtenstate, submachineGlobalFullStateWithoutTid)
  }

  /**
   * Only an Atomic statement carries a mover type, so a call or any other program is never
   * reported as a mover by this check or by movesLeft.
   */
  def movesRight(prog: AffectedStatement): Boolean = prog.prog match {
    case Atomic(movertype, _, _) => movertype.movesRight
    case _ => false
  }

  def movesLeft(prog: AffectedStatement): Boolean = prog.prog match {
    case Atomic(movertype, _, _) => movertype.movesLeft
    case _ => false
  }

  /**
   * Builds a sequent stating that running left and then a renamed right ends in a state that the
   * swapped order (right, then left) can also reach. Its antecedent holds the invariants, distinct
   * thread ids and trace equations. None means no obligation is needed: the pair does not
   * interfere, is checked from the other side, or belongs to a single thread.
   */
  def move(left: AffectedStatement, right: AffectedStatement, dataasm: DataASMSpec7): Option[(Option[String], Proc, Option[String], Proc, kiv.proof.Seq)] = {
    val readl = left.read
    val writtenl = left.write
    val readr = right.read
    val writtenr = right.write
    // Relies on the read and write sets already assigned in mkdataasmreductionspec; if they are
    // left empty, every pair is treated as independent.
    if(readl.intersect(writtenr).isEmpty && readr.intersect(writtenl).isEmpty) return None //thats fine, 'statements' do not influence each other
    if(movesRight(left) || movesLeft(right)) return None //in this case, we explore the swapping from the other side
    if(left.thread.isDefined && right.thread.isDefined && left.thread.get == right.thread.get) return None //these statements are both from the same thread and can not swapped

    // Throws if the ASM has no thread id; mkdataasmreductionspec makes the same assumption.
    val threadId = dataasm.threadid.get

    val lprogvars = left.prog.vars
    val rprogvars = right.prog.vars

    val varsleft = Primitive.detunion_eq(left.pre.vars, lprogvars)
    val varsright = Primitive.detunion_eq(right.pre.vars, rprogvars)

    // Non-global variables used by both sides, such as locals or parameters, would otherwise be
    // shared by two distinct threads. They are renamed in the right statement together with the
    // thread id, while the global state stays shared.
    val clashvars = Primitive.detdifference_eq(Primitive.detintersection_eq(varsleft, varsright), dataasm.globalFullStateWithoutTid)
    val newthreadId :: newvars = DefNewSig.new_xov_list(
      threadId::clashvars,
      threadId::Primitive.detunion_eq(lprogvars, rprogvars),
      threadId::Primitive.detunion_eq(varsleft, varsright),
      false
    )

    // Goes into the antecedent so the proof may assume the two statements run in different
    // threads.
    val tidsneq = Neg(Eq(threadId, newthreadId))

    val newright = right.prog.repl(threadId::clashvars, newthreadId::newvars, true)
    val newrightpre = right.pre.repl(threadId::clashvars, newthreadId::newvars, true)

    // Every variable either statement assigns, apart from the two thread ids. These are copied so
    // the swapped run can start from the same values and be compared at the end.
    val oldtracevars = Primitive.detdifference_eq(Primitive.detunion_eq(left.prog.asgvars, newright.asgvars), List(threadId, newthreadId))
    val newtracevars = DefNewSig.new_xov_list(oldtracevars, oldtracevars, Primitive.detunion_eq(lprogvars, newright.vars), false)
    val traceeqs = FormulaFct.mk_conjunction(FormulaFct.mk_equation(oldtracevars, newtracevars))

    // The swapped run works on the copies: renamed right first, then left, and the diamond asks
    // that afterwards each original equals its copy again.
    val newtraceleft = newright.repl(oldtracevars, newtracevars, true)
    val newtraceright = left.prog.repl(oldtracevars, newtracevars, true)
    val newtrace = Diae(Comp(newtraceleft, newtraceright), traceeqs, ExceptionSpecification.default_dia)

    val newrightbox = Boxe(newright, newtrace, ExceptionSpecification.default_dia)
    // A trivially true precondition is left out instead of producing the implication true -> ...;
    // the same is done for left.pre below.
    val newrightimp = if(newrightpre.truep) newrightbox else Imp(newrightpre, newrightbox)

    val leftbox = Boxe(left.prog, newrightimp, ExceptionSpecification.default_dia)
    val trace_commutation = if(left.pre.truep) leftbox else Imp(left.pre, leftbox)

    val seq0 = TreeConstrs.mkseq(
      tidsneq::traceeqs::dataasm.invariants, //ant
      trace_commutation::Nil //suc
    )
    val seq = static_seq_specvars(seq0, dataasm.specvars)
    // Returns the labels and procedures of both sides, which are later used to name the theorem.
    Some(left.optlabel, left.proc, right.optlabel, right.proc, seq) //proof obligation that the 'statements' of different threads commute
  }

  /**
   * True when some subprogram is a call to a mover procedure, or is equal modulo assertions to a
   * mover atomic. For an Atomic statement that mover's guard must also equal the statement's guard
   * or be true. A statement that reads one of the mover read expressions also counts.
   */
  def isAtomicMover(astm: AffectedStatement, movers: List[Atomic], moverProcs: List[Proc], moverReadExprs: List[Expr]): Boolean = {
    //guards only need to match if the statement itself is an atomic program
    def matchesSubprog(subprog: Prog, bxpOpt: Option[Expr]): Boolean = subprog match {
      case Call(proc, _) => moverProcs.contains(proc)
      case _ => movers.exists(mover => mover.prog.equal_mod_assertions(subprog) && bxpOpt.forall(bxp => mover.simplebxp == bxp || mover.simplebxp == true_op))
    }
    val progMoverPatternMatches = astm match {
      case AffectedStatement(_, _, _, _, Atomic(_, bxp, prog)) =>
        prog.subprograms.exists(subprog => matchesSubprog(subprog, Some(bxp)))
      case AffectedStatement(_, _, _, _, prog) =>
        prog.subprograms.exists(subprog => matchesSubprog(subprog, None))
    }
    progMoverPatternMatches || moverReadExprs.exists(readExpr => readsExpr(astm.prog, readExpr))
  }

  /**
   * Adds the conjunctive precondition conpre to the disjunction pres while dropping subsumed
   * disjuncts. If the head's conjuncts are a subset of conpre, conpre is stronger and pres stays
   * as it is. If conpre is a subset of the head's conjuncts, conpre replaces the head and every
   * later disjunct that contains it. Example: conpre [a], pres [a∧b, c] gives a ∨ c. Empty pres
   * yields just the conjunction of conpre.
   */
  def addPre(conpre: List[Expr], pres: List[Expr]): Expr = {
    if(pres.isEmpty){
      FormulaFct.mk_conjunction(conpre)
    } else {
      val hd = pres.head
      val conhd = hd.split_conjunction
      if(Primitive.subsetp(conhd, conpre))
        FormulaFct.mk_disjunction(pres)
      else if(Primitive.subsetp(conpre, conhd)){
        val prestailremoved = pres.tail.filterNot(apre => Primitive.subsetp(conpre, apre.split_conjunction))
        FormulaFct.mk_disjunction(FormulaFct.mk_conjunction(conpre) :: prestailremoved)
      } else Dis(hd, addPre(conpre, pres.tail))
    }

  }

  /**
   * Merges stm with every entry of the same thread whose program is equal modulo assertions. A
   * true precondition on either side wins, otherwise the two are combined through addPre; the
   * head's label wins unless it is empty. The merged statement keeps searching the tail, so it
   * ends up at the position of the last match or at the end of the list.
   */
  def insertAS(stm: AffectedStatement, stms: List[AffectedStatement]): List[AffectedStatement] = {
    if(stms.isEmpty){
      List(stm)
    } else if(stms.head.prog.equal_mod_assertions(stm.prog) && stms.head.thread == stm.thread){
      val hd = stms.head
      val newpre = if(stm.pre.truep) stm.pre else if(hd.pre.truep) hd.pre else addPre(hd.pre.split_conjunction, stm.pre.split_disjunction)
      val newlabel = if(hd.optlabel.isEmpty) stm.optlabel else hd.optlabel
      insertAS(AffectedStatement(newlabel, hd.proc, newpre, hd.thread, hd.prog), stms.tail)
    } else stms.head :: insertAS(stm, stms.tail)
  }

  /**
   * For a call to a submachine's external interface procedure, free variables of actual parameters
   * that are not submachine globals join the precomputed read state; var and out parameters join
   * the written state. Any other program, or an unknown procedure, falls back to progvars and
   * asgvars.
   */
  def readwrite(astm: AffectedStatement, submachineReadWrittenGlobalstate: HashMap[Proc, (List[Xov], List[Xov], List[Xov])]): (List[Xov], List[Xov]) = {
    val prog = astm.prog
    prog match {
      case Call(proc, apl) =>
        submachineReadWrittenGlobalstate.get(proc) match {
          case None => (prog.progvars, prog.asgvars)
          case Some((readstate, writtenstate, submachineGlobalFullStateWithoutTid)) =>
            val read = Primitive.detunion_eq(Primitive.detdifference(apl.allparamsAsExprs, submachineGlobalFullStateWithoutTid).flatMap(_.free).distinct, readstate)
            val written = Primitive.detunion_eq(Primitive.detdifference(apl.avarparams ++ apl.aoutparams, submachineGlobalFullStateWithoutTid).flatMap(_.free).distinct, writtenstate)
            (read, written)
        }
      case _ => (prog.progvars, prog.asgvars)
    }
  }

  /**
   * Creates a data ASM reduction specification.
   * @param specname The name of the specification.
   * @param dataasms The Data ASM specification / sub specification which should be used as a basis for ASM reduction.
   * @param csig The signature of the data ASM reduction.
   * @param inlinecalls The procedures whose calls are inlined before the reduction.
   * @param reductions A list of reductions-specifications - which classes of statements should be reduced
   * @param options Options for atomicity analysis
   * @param labassertions The labelled assertions of the reduction specification.
   * @return The data ASM reduction specification.
   */
  def mkdataasmreductionspec(specname: String,
                             dataasms: List[Spec],
                             csig: Csignature,
                             inlinecalls: List[Proc],
                             reductions: List[Reduction],
                             options: List[DataASMAtomsOption],
                             labassertions: List[LabelRangedAssertions0]): Spec = {
    // Throws on an empty list. A reduced or renamed spec is unwrapped to its underlying data ASM.
    val dataasm0: DataASMSpec7 = dataasms.head match {
      case dataspec: DataASMSpec7 => dataspec
      case reducedSpec: ReducedDataASMSpec => reducedSpec.reduceddataasm
      case specRenaming: DataASMRenamingSpec => specRenaming.renamedASM
      case _ => throw Parsererror(List("A ASM reduction specification must built upon a (reduced) Data ASM specification"))
    }
    val dataasmsubspecs = dataasm0.speclist

    if(!dataasm0.dataasmtype.isConcurrent || dataasm0.dataasmtype.isFinal)
      throw Parsererror(List("A Data ASM reduction specification may only built upon a non-final concurrent Data ASM specification"))

    val threadid = dataasm0.threadid.get
    val sig = dataasm0.specsignature.signature_union(csig.csigtosig)
    // The combined signature is installed as the current one before inlining, atom analysis and
    // the fresh variables created in move.
    DefNewSig.setcurrentsig(sig)

    // Inlining rewrites the raw declarations and appends the assertions of inlined bodies, then
    // re-extracts declarations, annotations and labels so the copied ASM is consistent.
    val dataasm: DataASMSpec7 = if(inlinecalls.isEmpty) dataasm0 else {
      val substdecls0 = Reduced.getSubspecDeclarations(List(dataasm0))
      val inlinedecls = inlinecalls.map { proc =>
        if(!substdecls0.contains(proc)) throw Parsererror(List(Prettyprint.xformat("Could not find declaration for procedure ~A that is to be inlined", proc)))
        substdecls0(proc)
      }
      val inlinening = new Inlining(dataasm0.rawdecllist, dataasm0.labassertions, inlinedecls, threadid)
      val inlinedrawdecls = inlinening.inlineCalls()
      val assertions = dataasm0.labassertions ::: inlinening.getInlinedLabassertions

      val (inlineddecls, annotationli, speclabs) =
        extractAnnotations(dataasm0.specname, inlinedrawdecls, assertions, annotations_speclist(dataasmsubspecs), labvars_speclist(dataasmsubspecs))
      val inlinedrawdeclsWA = OpdeclsWithAssertions(inlinedrawdecls, assertions)
      dataasm0.copy(rawdeclswithassertionslist = List(inlinedrawdeclsWA), decllist = inlineddecls.filterType[Opdeclaration0], annotations = annotationli, speclabels = speclabs)
    }

    val substdecls = Reduced.getSubspecDeclarations(List(dataasm))

    val reducedprocs = reductions.filterType[ProcedureReduction].map(_.proc)
    // Each procedure to be reduced must have a declaration and be either single-step or part of
    // the atomic submachine interface; otherwise parsing fails.
    reducedprocs.foreach {
      case proc if !substdecls.contains(proc) => throw Parsererror(List(Prettyprint.xformat("Could not find declaration for procedure ~A that is to be reduced", proc)))
      case proc =>
        val decl = substdecls(proc)
        if(!Utils.isSinglestep(decl.prog) && !dataasm.atomicSubmachineInterface.contains(decl.proc)) {
          throw Parsererror(List(Prettyprint.xformat("Implementation for procedure ~A is not atomic but procedure is to be reduced", decl.proc)))
        }
    }
    val atomicReductions = reductions.filterType[AtomicReduction]
    val readReductions = reductions.filterType[ReadReduction]

    val interfaceandinternal = dataasm.decllist.filter(decl => decl.isInterface || decl.isInternal)

    //procedures reachable from the interface and internal procedures, except initialization and recovery
    val interfaceandinternalprocset: Set[Proc] = interfaceandinternal.map(_.declprocdecl.proc).toSet
    // Initialization and recovery are excluded because they do not run concurrently with the other
    // procedures.
    val initialconcurrent: Set[Proc] = interfaceandinternalprocset.diff(dataasm.crash.recoveryproc.map(_.proc).toSet + dataasm.initproc.proc)
    val callgraph = Callgraph(dataasm.decllist)
    // Closes the start set under calls, so helpers invoked by interface or internal procedures are
    // analysed too.
    val concurrent: Set[Proc] = callgraph.reachableNodes(initialconcurrent)
    val concurrentdecls = dataasm.decllist.filter(concurrent contains _.declprocdecl.proc)

    val allcalls = concurrentdecls.flatMap(decl => Callgraph.getCalls(decl.declprocdecl.prog)) //most of them will not be reduced, but that is okay
    val reducedcalls = allcalls.filter(callinfo => reducedprocs.contains(callinfo.call.proc))
    // Atoms uses these variables to decide which statements are affected by the requested
    // reductions.
    val affectedxovs = (
      reducedcalls.flatMap(_.call.apl.allparamsAsExprs.flatMap(_.free)) ::: //variables passed to reduced calls
      atomicReductions.flatMap(_.atomic.allvars) ::: //variables accessed by reduced atomic actions
      readReductions.flatMap(_.expr.free) //free variables of reduced read expressions
    ).distinct

    val atoms = new Atoms(dataasm, threadid, substdecls, dataasm0.annotations, affectedxovs, options)

    val affectedstatements0: List[AffectedStatement] = concurrentdecls.flatMap{decl =>
      // Errors are rethrown with the name of the procedure whose analysis failed; KIV errors keep
      // their message lines.
      try atoms.getAffectedStatements(decl) catch {
        case ke: kiv.util.KIVError => throw Typeerror(("Failure while determining affected statements for procedure " + decl.declprocdecl.proc + ":" :: ke.errorstringlist).map((_, None)), cause = ke)
        case e: Exception => throw Usererror("Failure while determining affected statements for procedure " + decl.declprocdecl.proc + ".", e)
      }
    }
    // Merging collapses statements of one thread that differ only in assertions or preconditions,
    // so each gets a single obligation per partner.
    val affectedstatements = affectedstatements0.foldLeft(List.empty[AffectedStatement])((stms, stm) => insertAS(stm, stms))


    val leftmoverprocs = reductions.filterType[ProcedureReduction].filter(_.movertype.movesLeft).map(_.proc)
    val rightmoverprocs = reductions.filterType[ProcedureReduction].filter(_.movertype.movesRight).map(_.proc)
    val leftmoveratomics = atomicReductions.filter(_.movertype.movesLeft).map(_.atomic)
    val rightmoveratomics = atomicReductions.filter(_.movertype.movesRight).map(_.atomic)
    val leftmoverreadexprs = readReductions.filter(_.movertype.movesLeft).map(_.expr)
    val rightmoverreadexprs = readReductions.filter(_.movertype.movesRight).map(_.expr)

    // Maps each external interface procedure of a submachine to its read, written and full global
    // state; readwrite consults this table.
    val subinterfacesReadWrittenGlobal = new HashMap[Proc, (List[Xov], List[Xov], List[Xov])]()
    dataasm.submachines.foreach(submachine => {
      submachine.decllist.filterType[Opdeclaration0].filter(x => x.decltype.isExtInterface).map(_.declprocdecl).foreach(pd => {
        subinterfacesReadWrittenGlobal += (pd.proc -> computeReadWrittenGlobal(pd, submachine))
      })
    })

    // Sets are restricted to this ASM's global state, so local variables never make two statements
    // conflict.
    affectedstatements.foreach(astm => {
      val (read0, write0) = readwrite(astm, subinterfacesReadWrittenGlobal)
      val read = Primitive.detintersection_eq(read0, dataasm.globalFullStateWithoutTid)
      val write = Primitive.detintersection_eq(write0, dataasm.globalFullStateWithoutTid)
      astm.read = read.toSet
      astm.write = write.toSet
    })

    // Calls are judged only by the reduced procedure list, never by atomic or read patterns.
    val (leftmovers, nonleftmovers) = affectedstatements.partition {
      case statement if statement.prog.isInstanceOf[Call] => leftmoverprocs.contains(statement.prog.asInstanceOf[Call].proc)
      case statement => isAtomicMover(statement, leftmoveratomics, leftmoverprocs, leftmoverreadexprs)
    }
    val rightmovers = affectedstatements.filter {
      case statement if statement.prog.isInstanceOf[Call] => rightmoverprocs.contains(statement.prog.asInstanceOf[Call].proc)
      case statement => isAtomicMover(statement, rightmoveratomics, rightmoverprocs, rightmoverreadexprs)
    }

    // Each left mover is checked as the right side against every affected statement.
    val leftmoveseqs = leftmovers.flatMap(leftmover =>
      affectedstatements.flatMap(astm => move(astm, leftmover, dataasm))
    )
    // Right movers are paired only with non-left movers, since a pair whose second statement is a
    // left mover is already produced above.
    val rightmoveseqs = rightmovers.flatMap(rightmover =>
      nonleftmovers.flatMap(astm => move(rightmover, astm, dataasm))
    )

    // Counts how often each name was used: the first occurrence of "a-b" stays as it is, the next
    // becomes "a-b-1", then "a-b-2".
    val namemap = new scala.collection.mutable.HashMap[String, Int]()

    val moverPOs = (leftmoveseqs ++ rightmoveseqs).map{
      case (optlabel1, proc1, optlabel2, proc2, sequent) =>
        val name0 = optlabel1.getOrElse(proc1.procsym.name) + "-" + optlabel2.getOrElse(proc2.procsym.name)
        val ix = namemap.getOrElse(name0, 0)
        namemap.update(name0, ix+1)
        val name = if(ix == 0) name0 else name0 + "-" + ix.toString
        Theorem(s"reduction-$name", sequent, Nil, "")
    }

    // Establish assertions of the ASM are turned into assumptions available to the reduction
    // specification.
    val asmAssumeAnnotations = getAssumeAssertions(dataasm.annotations)
    val (_, annotations0, speclabels0) =
      extractAnnotations(specname, Nil, labassertions, asmAssumeAnnotations ::: annotations_speclist(dataasmsubspecs), labvars_speclist(dataasmsubspecs))
    DataASMReductionSpec6(
      specname, dataasms.head, Nil, csig.varcommentlist, dataasm, inlinecalls, reductions, options, moverPOs, annotations0, labassertions, speclabels0
    )
  }

  /**
   * Turns each establish assertion into an assume assertion with the same scope and formula, keeps
   * assume assertions and drops all others. Entries left with no assertions are removed entirely.
   */
  private def getAssumeAssertions(lasserts: List[LabelAssertions2]): List[LabelAssertions2] = {
    def filterAssumes(assertions: List[Assertion]): List[Assertion] = assertions.flatMap{
      case EstablishAssertion(scope, cutfma) => List(AssumeAssertion(scope, cutfma))
      case a: AssumeAssertion => List(a)
      case _ => Nil
    }

    lasserts.flatMap{lassert =>
      val assumeAsserts = filterAssumes(lassert.assertions)
      if(assumeAsserts.isEmpty) None
      else Some(LabelAssertions2(lassert.specname, lassert.proc, lassert.label, assumeAsserts))
    }
  }

}
