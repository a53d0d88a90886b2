/*
 * Holds one data ASM specification: its signature, theorem lists, state variables and operation
 * declarations. From these it derives the views that proof and printing code ask for. On
 * construction it scans decllist for the initialization and recovery operations and keeps each as
 * a procedure paired with its condition. The operation lists are rebuilt from decllist on every
 * call by filtering on declaration kind. State views merge the machine's own variables with those
 * its submachines report recursively, while invariants, rely and guarantee come from
 * RGIDefinitions and the atomic/non-atomic interface split from ProofObligations.
 */
package kiv.spec

import kiv.expr.{Expr, Xov, NamedExpr}

import kiv.prog.{Opdeclaration0, OpdeclsWithAssertions}
import kiv.dataasm._
import kiv.lemmabase.LemmaVariant
import kiv.prog.Anydeclaration
import kiv.prog.RecoveryOperation
import kiv.signature.{Signature, Csignature, GlobalSig}
import kiv.prog.InitializationOperation
import kiv.parser.{Location, Machine}
import kiv.prog.Proc
import kiv.prog.{BothMover, SpecAssertions}
import kiv.printer.{Prepenv, Prepobj}
import kiv.proof.Seq
import kiv.util.{ScalaExtensions, GlobalOptions, Primitive}
import kiv.dataasm.Renaming.RenamingASM
import ScalaExtensions._

case class DataASMSpec7(override val specname: String,
                        name : Symbol,
                        override val speclist: List[Spec],
                        override val availablesubmachines_direct : List[Machine],
                        usedsubmachines : List[Symbol],
                        override val csignature: Csignature,
                        override val axiomlist: List[Theorem],
                        override val theoremlist: List[Theorem],
                        options : List[DataASMOption],
                        threadid : Option[Xov],
                        override val state: List[Xov],
                        localstate: List[Xov],
                        ghoststate: List[Xov],
                        dataasmtype: DataASMType,
                        crash: CrashSpecification,
                        rawdeclswithassertionslist: List[OpdeclsWithAssertions],
                        override val decllist: List[Opdeclaration0],
                        override val annotations: List[LabelAssertions2],
                        override val speccomment: String,
                        override val obligations: List[Theorem],
                        override val freeaxiomlist: List[Theorem],
                        override val genaxiomlist: List[Theorem],
                        override val gentheoremlist: List[Theorem],
                        override val lemmavariantlist: List[LemmaVariant],
                        override val contracttheoremlist : List[ContractTheorem],
                        override val derivedtheoremlist : List[DerivedTheorem],
                        override val specparamsignature: Signature,
                        override val specparamaxioms: List[Seq],
                        override val specparamdecls: List[Anydeclaration],
                        override val specsignature: Signature,
                        override val specgens: List[Gen],
                        override val specaxioms: List[Seq],
                        override val specdecls: List[Anydeclaration],
                        override val speclabels: List[LabelVars1]) extends Spec with RenamingASM {
  /**
   * These are evaluated once per instance, so every copy (for example from setSpecname) looks them
   * up again in its own decllist.
   */
  val initproc : ProcRestricted = getInitProc
  val recproc : Option[ProcRestricted] = getRecoveryProc

  /**
   * Flattens the declaration groups in their given order, so operations keep the order in which
   * the groups list them.
   */
  override def rawdecllist : List[Opdeclaration0] = rawdeclswithassertionslist.flatMap(_.opdeclarationlist)
  override def labassertions : List[LabelRangedAssertions0] = rawdeclswithassertionslist.flatMap(_.labassertions)

  /**
   * The labelled assertions in each group and the annotations carry the spec name, so they are
   * renamed together with it. Inside copy, specname still denotes the current (old) name, which is
   * what the rename calls need as their source.
   */
  override def setSpecname(name: String) : Spec =
    copy(specname = name,
            rawdeclswithassertionslist = rawdeclswithassertionslist.map(declsWA =>
              declsWA.copy(labassertions =
                SpecAssertions.rename_spec_labelrangedassertions(
                  declsWA.labassertions, specname, name))),
            annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  override def dataasmspecp = true

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_dataasmspec(container, pos, this)

  def isSequential : Boolean = !dataasmtype.isConcurrent
  def isConcurrent : Boolean = dataasmtype.isConcurrent

  /**
   * Recurses through submachines, so invariants of nested machines at any depth are included after
   * this machine's own declared and established ones.
   */
  def invariantTheorems : List[NamedExpr] =
    ((dataasmtype.invariants ++ dataasmtype.establishedInvariants) ++ submachines.flatMap(_.invariantTheorems))

  def namedInvariants : List[NamedExpr] = RGIDefinitions.namedInvariants(dataasmtype, submachines, AllFormulas)
  def invariants : List[Expr] = RGIDefinitions.invariants(dataasmtype, submachines, AllFormulas)
  def invariant : Expr = RGIDefinitions.invariant(dataasmtype, submachines, AllFormulas)

  /**
   * A sequential machine has no environment steps to constrain, so its rely is just the formula
   * true.
   */
  def rely : Expr = if (isConcurrent) RGIDefinitions.rely(this) else GlobalSig.true_op
  def guarantee : Expr = RGIDefinitions.guarantee(this)
  def unquantifiedGuarantee : Expr = DataASMType.toPrePostFormula(RGIDefinitions.unquantifiedGuarantee(this))

  override def findBaseContract(baseContractName: String,
                                specnameOpt : Option[String],
                                extratheorems : List[Theorem],
                                baseContractNameLocOpt : Option[Location]) : Theorem = {
    // Any theorem list of this spec may hold the named base contract, so all of them are searched
    // together with the extra theorems and the spec list.
    val potentialContracts = axiomlist ++ theoremlist ++ obligations ++
                             derivedtheoremlist.map(_.theorem) ++ freeaxiomlist ++ genaxiomlist ++ gentheoremlist
    findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems, speclist, baseContractNameLocOpt)
  }

  // a data ASM must declare an initialization operation
  private def getInitProc : ProcRestricted = {
    val opdecls = decllist.filterType[Opdeclaration0]
    // find returns the first initialization declaration; any later one is ignored.
    val optinitdecl = opdecls.find(d => d.decltype match { case InitializationOperation(_) => true case _ => false})
    optinitdecl match {
      case Some(initdecl) =>
        initdecl.decltype match {
          case InitializationOperation(condition) =>
            val cond = condition
            // The operation's condition becomes the restriction stored next to its procedure.
            ProcRestricted(initdecl.declprocdecl.proc, cond)
          case _ => ???
        }
      case None => ???
    }
  }
  private def getRecoveryProc  = {
    val opdecls = decllist.filterType[Opdeclaration0]
    val optrecdecl = opdecls.find(d => d.decltype match { case RecoveryOperation(_) => true case _ => false})
    optrecdecl match {
      // The cast cannot fail here because find only matched declarations whose kind is
      // RecoveryOperation.
      case Some(recdecl) => Some(ProcRestricted(recdecl.declprocdecl.proc, recdecl.decltype.asInstanceOf[RecoveryOperation].condition))
      case _ => None
    }
  }

  def internal : List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.filter(_.isInternal).map(_.declprocdecl.proc)
  }
  def auxiliary : List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.filter(_.isAuxiliary).map(_.declprocdecl.proc)
  }

  def interface : List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    val interfaces = opdecls.filter(_.isInterface).map(_.declprocdecl.proc)
    // Order is initialization, then recovery if present, then declared interface operations; e.g.
    // Init, Rec, A, B gives [Init, Rec, A, B].
    initproc.proc :: recproc.toList.map(_.proc) ::: interfaces
  }
  def generated : List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.filter(_.isGenerated).map(_.declprocdecl.proc)
  }
  /**
   * Auxiliary and generated operations are not part of this list.
   */
  def procedures : List[Proc] = interface ++ internal

  def localState = state
  /**
   * Own state is merged by Primitive.detunion_eq with what every submachine reports for its own
   * and its nested machines' state.
   */
  def globalState = Primitive.detunion_eq(localState, globalSubState)
  def globalSubState : List[Xov] = submachines.flatMap(subm => Primitive.detunion_eq(subm.localState, subm.globalSubState))

  def localGhostState = ghoststate
  def globalGhostState = Primitive.detunion_eq(localGhostState, globalSubGhostState)
  def globalSubGhostState : List[Xov] =
    submachines.flatMap(subm => Primitive.detunion_eq(subm.localGhostState, subm.globalSubGhostState))

  def localFullState = Primitive.detunion_eq(state, ghoststate)
  def globalFullState = Primitive.detunion_eq(localFullState, globalSubFullState)
  def globalSubFullState : List[Xov] = submachines.flatMap(subm => Primitive.detunion_eq(subm.localFullState, subm.globalSubFullState))

  /**
   * threadid.toSet serves as the filter predicate: with None nothing is removed, with Some(t) only
   * t is dropped.
   */
  def localFullStateWithoutTid = localFullState.filterNot(threadid.toSet)
  def globalFullStateWithoutTid = Primitive.detunion_eq(localFullStateWithoutTid, globalSubFullStateWithoutTid)
  def globalSubFullStateWithoutTid : List[Xov] = submachines.flatMap(subm => Primitive.detunion_eq(subm.localFullStateWithoutTid, subm.globalSubFullStateWithoutTid))

  def submachines : List[Machine] = {
    // with extracted machines, only the submachines named as used are taken
    val usedSubmachines = if (GlobalOptions.EXTRACT_ASM_MACHINES)
                            // Under extraction, an available submachine is kept only if its name
                            // string equals the name of some symbol in usedsubmachines.
                            availablesubmachines.filter(p => usedsubmachines.map(x => x.name).contains(p.name.name))
                          else
                            availablesubmachines_direct
    // The warning goes to standard error only; the returned list is not changed by it.
    if (usedSubmachines.length != availablesubmachines.length) {
      val warning = "Warning: "+specname+" might need the following submachines: "+availablesubmachines.map(_.name)+"!"
      System.err.println(warning)
    }
    // Duplicate entries, e.g. the same machine matched twice, appear once in the result.
    usedSubmachines.distinct
  }

  def availableSubmachinesRecursively : List[Machine] =
    // Direct submachines come first, then everything each one makes available transitively, merged
    // by Primitive.detunion.
    Primitive.detunion(availablesubmachines_direct,
                       availablesubmachines_direct.flatMap(_.getAvailablesubmachinesRecursively))

  def submachineInterface : List[Proc] = submachines.flatMap(submachine => submachine.interface)
  /**
   * Only submachines that dataasmtype marks as atomic contribute their interface; the others yield
   * Nil.
   */
  def atomicSubmachineInterface : List[Proc] = submachines.flatMap(submachine => {
    if (dataasmtype.isSubmachineAtomic(submachine.name)) submachine.interface else Nil
  })
  /**
   * Throws NoSuchElementException when no declaration holds the given procedure.
   */
  def declarationOf(proc : Proc) : Opdeclaration0 = decllist.find(_.declprocdecl.proc == proc).get

  def atomicInterface : List[Proc] =
    // Removes from interface the procedures find_concurrent_procs reports. nonatomicInterface
    // keeps exactly those, so together the two split interface.
    Primitive.detdifference_eq(interface, ProofObligations.find_concurrent_procs(decllist, dataasmtype, initproc, crash.recoveryproc, true))
  def nonatomicInterface : List[Proc] =
    Primitive.detintersection_eq(interface, ProofObligations.find_concurrent_procs(decllist, dataasmtype, initproc, crash.recoveryproc, true))

  override def aggregatedASMReductions : List[Reduction] = {
    val ownedSubProcs = atomicSubmachineInterface
    // Each interface procedure of an atomic submachine is registered as a reduction that moves
    // both ways.
    ownedSubProcs.map(proc => ProcedureReduction(BothMover, proc))
  }

}
