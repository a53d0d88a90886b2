/*
 * Models a state machine built from a data ASM specification, with nested submachines. Each state
 * accessor is paired: a local one for this machine's own variables, and a global one that adds the
 * submachines' variables recursively. The initialization and optional recovery procedures are
 * extracted once, at construction, from the operation declarations. The interface and procedure
 * lists are then built from them. The companion object reaches the underlying data ASM
 * specification through wrapper specifications to build a machine.
 */
package kiv.parser

import scala.language.postfixOps

import kiv.dataasm.{AllFormulas, RGIDefinitions}
import kiv.expr.{Expr, NamedExpr, Xov}
import kiv.prog.{InitializationOperation, Opdeclaration0, Proc, RecoveryOperation}
import kiv.spec._
import kiv.util.{Primitive, Typeerror}
import kiv.util.ScalaExtensions._

import scala.annotation.tailrec

case class Machine(name: Symbol,
                   decllist: List[Opdeclaration0],
                   threadid: Option[Xov],
                   crash: CrashSpecification,
                   dataasmtype: DataASMType,
                   state: List[Xov],
                   localstate: List[Xov],
                   ghoststate: List[Xov],
                   options: List[DataASMOption],
                   availablesubmachines: List[Machine],
                   usedsubmachines: List[Symbol]) extends ApplyMappingMachine with ApplyMorphismMachine {

  /**
   * Collects this machine's own invariants, its established invariants, and every invariant
   * theorem of each submachine, recursing through nested submachines.
   */
  def invariantTheorems : List[NamedExpr] = Primitive.detunion(Primitive.detunion(
    dataasmtype.invariants, dataasmtype.establishedInvariants), submachines flatMap (_.invariantTheorems))

  def invariants: List[Expr] = RGIDefinitions.invariants(dataasmtype, submachines, AllFormulas)
  def namedInvariants: List[NamedExpr] = RGIDefinitions.namedInvariants(dataasmtype, submachines, AllFormulas)
  def unquantifiedGuarantee : Expr = DataASMType.toPrePostFormula(RGIDefinitions.unquantifiedGuarantee(this))

  /**
   * Returns the state field, not the localstate field.
   */
  def localState: List[Xov] = state
  /**
   * Each used submachine contributes its own local state plus its submachines' state. This
   * recurses down the whole submachine tree.
   */
  def globalSubState : List[Xov] = submachines flatMap (subm => Primitive.detunion_eq(subm.localState, subm.globalSubState))

  def localGhostState: List[Xov] = ghoststate
  def globalSubGhostState : List[Xov] = submachines flatMap (subm => Primitive.detunion_eq(subm.localGhostState, subm.globalSubGhostState))

  def localFullState : List[Xov] = Primitive.detunion_eq(state, ghoststate)
  def globalSubFullState : List[Xov] = submachines flatMap (subm => Primitive.detunion_eq(subm.localFullState, subm.globalSubFullState))

  /**
   * Uses the thread id as a membership predicate. When threadid is None, the set is empty and
   * nothing is removed.
   */
  def localFullStateWithoutTid : List[Xov] = localFullState filterNot threadid.toSet
  def globalSubFullStateWithoutTid : List[Xov] = submachines flatMap (subm => Primitive.detunion_eq(subm.localFullStateWithoutTid, subm.globalSubFullStateWithoutTid))

  def transitiveSubmachines : List[Machine] = Primitive.detunion(submachines, submachines flatMap (_.transitiveSubmachines))

  /**
   * Keeps only the available submachines whose name appears in usedsubmachines, preserving the
   * order of availablesubmachines.
   */
  def submachines: List[Machine] = availablesubmachines filter (p => usedsubmachines contains p.name)
  def globalFullStateWithoutTid : List[Xov] = Primitive.detunion_eq(localFullStateWithoutTid, globalSubFullStateWithoutTid)
  def procedures : List[Proc] = Primitive.detunion(interface, internal)

  def globalFullState : List[Xov] = Primitive.detunion_eq(localFullState, globalSubFullState)

  def invariant : Expr = RGIDefinitions.invariant(dataasmtype, submachines, AllFormulas)

  def globalGhostState : List[Xov] = Primitive.detunion_eq(localGhostState, globalSubGhostState)
  def globalState : List[Xov] = Primitive.detunion_eq(localState, globalSubState)

  /**
   * Throws NoSuchElementException if no declaration has exactly this procedure.
   */
  def declarationOf(proc : Proc) : Opdeclaration0 = decllist find (_.declprocdecl.proc == proc) get

  /**
   * These run during construction. The interface method later reads them without recomputing.
   */
  val initproc : ProcRestricted = getInitProc
  val recproc : Option[ProcRestricted] = getRecoveryProc

  private def getInitProc : ProcRestricted = {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.find(_.decltype.isInstanceOf[InitializationOperation]) match {
      case Some(initdecl) =>
        initdecl.decltype match {
          case InitializationOperation(cond) => ProcRestricted(initdecl.declprocdecl.proc, cond)
          case _ => ???
        }
      case None => ???
    }
  }

  /**
   * Takes the first declaration whose type is a RecoveryOperation and pairs its procedure with
   * that operation's condition. Returns None if there is no such declaration.
   */
  private def getRecoveryProc : Option[ProcRestricted] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    val optrecdecl = opdecls.find(_.decltype.isInstanceOf[RecoveryOperation])
    optrecdecl match {
      case Some(recdecl) =>
        Some(ProcRestricted(recdecl.declprocdecl.proc,
          recdecl.decltype.asInstanceOf[RecoveryOperation].condition))
      case _ => None
    }
  }

  /**
   * Lists this machine, then its direct available submachines, then each child's recursive result.
   * Each child's recursive result begins with that child, so for machine A with one leaf child B
   * the result is A, B, B.
   */
  def getAvailablesubmachinesRecursively : List[Machine] = {
    var r : List[Machine] = Nil
    availablesubmachines foreach (s => r = r ::: s.getAvailablesubmachinesRecursively)
    List(this) ::: availablesubmachines ::: r
  }

  /**
   * Orders the list as initialization procedure, then the recovery procedure if present, then the
   * procedures declared as interface operations.
   */
  def interface : List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    val interfaces = opdecls filter (_.isInterface) map (_.declprocdecl.proc)
    initproc.proc :: recproc.toList.map(_.proc) ::: interfaces
  }

  def internal : List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls filter(_.isInternal) map (_.declprocdecl.proc)
  }

}
  
object Machine {
  /**
   * Fills availablesubmachines from the specification's recursive submachine list.
   */
  def apply(spec: DataASMSpec7) = {
    new Machine(spec.name, spec.decllist, spec.threadid, spec.crash, spec.dataasmtype, spec.state, spec.localstate,
      spec.ghoststate, spec.options, spec.availableSubmachinesRecursively, spec.usedsubmachines)
  }

  @tailrec
  def spec2machine(s: Spec): Option[Machine] = s match {
    case spec: DataASMSpec7 => Some(Machine(spec))
    case spec: ReducedDataASMSpec => spec2machine(spec.reduceddataasm)
    case spec: DataASMRenamingSpec => spec2machine(spec.renamedASM)
    case spec: DataASMRefinementSpec6 => spec2machine(spec.exportspec)
    case spec : DataASMReductionSpec6 => spec2machine(spec.basespec)
    case _ => None
  }

  /**
   * Same lookup as spec2machine, but raises a Typeerror naming the specification when no machine
   * can be built.
   */
  def spec2machine_safe(s: Spec): Machine = spec2machine(s) getOrElse (throw Typeerror(s"$s cannot be converted to machine"))

}
