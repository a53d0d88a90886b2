/*
 * Case class that holds an automaton specification. Alongside the generic Spec fields, it carries
 * state variable lists, a thread id, labeled operations grouped with assertions, and seven
 * internal sub-specifications. Derived members build views from these fields: operation
 * declarations and invariants are flattened out of the groups, and state is split into global,
 * declared-local and computed-local parts. Sort types are built from the automaton name plus fixed
 * suffixes. localState calls fullState, so parameter classification is measured against declared
 * state only.
 */
package kiv.spec

import kiv.automaton.AutomatonOption
import kiv.automaton.AutomatonSpecUtils._
import kiv.expr.{Expr, Type, Xov}
import kiv.parser.{AuxiliaryLabOperation, Machine, NormalLabOperation}
import kiv.prog.{Anydeclaration, LabOpdecl, LabOpdeclsWithAssertions, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}
import kiv.util.Primitive.detdifference_eq

/**
 * Every derived member is a def, not a cached val, so it is recomputed from the fields on each
 * call, including on copies made by setSpecname.
 */
case class AutomatonSpec9(override val specname: String, val name: Symbol,
                         override val speclist: List[Spec], override val availablesubmachines_direct: List[Machine],
                         override val csignature: Csignature, override val cgenlist: List[Cgen],
                         override val axiomlist: List[Theorem],
                         override val theoremlist: List[Theorem], val automatonoptions: List[AutomatonOption],
                         override val state: List[Xov], val localstate: List[Xov], val ghoststate: List[Xov],
                         val threadid: Xov, val externalLabels: List[String], val specialActions: List[Constructordef],
                         override val initpred: Expr, val labopdeclswithassertionslist: List[kiv.prog.LabOpdeclsWithAssertions],
                         override val decllist: List[LabOpdecl], val optrely: Option[Expr],
                         override val speccomment: String,
                         val basespec: kiv.spec.Spec, val programcounterspec: kiv.spec.Spec,
                         val globalstatespec: kiv.spec.Spec, val localstatespec: kiv.spec.Spec, val statespec: kiv.spec.Spec,
                         val actionspec: kiv.spec.Spec, val automatonstepspec: kiv.spec.Spec,
                         override val obligations: List[Theorem], val theoremsfromobligations: List[Theorem],
                         override val freeaxiomlist: List[Theorem],
                         override val specparamsignature: Signature, override val specparamaxioms: List[Seq], override val specparamdecls: List[Anydeclaration],
                         override val specsignature: Signature, override val specgens: List[Gen], override val specaxioms: List[Seq],
                         override val specdecls: List[Anydeclaration],
                         override val speclabels: List[LabelVars1], override val annotations: List[LabelAssertions2],
                         val refinementData: (Expr, List[(String, Expr)], Expr, List[(String, String, Boolean)]))
  extends Spec
{
  def labopdecllist = labopdeclswithassertionslist.flatMap(_.labopdecllist)
  def labinvariants = labopdeclswithassertionslist.flatMap(_.labinvariants)

  //Renames the specification together with the spec name in its label annotations.
  override def setSpecname(name: String): Spec = copy(specname = name,
    annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  /**
   * Data sort definitions come only from the pc, global state, local state and state sub-specs, in
   * that order; base, action and step specs add none here.
   */
  override def datasortdeflist = programcounterspec.datasortdeflist ::: globalstatespec.datasortdeflist :::
    localstatespec.datasortdeflist ::: statespec.datasortdeflist

  override def automatonspecp = true

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = pe.prep_automatonspec(container, pos, this)

  /**
   * Pairs each internal sub-spec with a short tag, in a fixed order from base to step.
   */
  def intern_sub_specs = List((basespec, "base"), (programcounterspec, "pc"),
    (globalstatespec, "globalstate"), (localstatespec, "localstate"),
    (statespec, "state"),  (actionspec, "action"), (automatonstepspec, "step"))

  def localState = {
    // Value parameters of normal and auxiliary operations count as local only if absent from
    // fullState, while output parameters are always added; e.g. value params (x, g) with global g
    // and out param y yield x and y.
    val fplLocalXovs = labopdecllist filter { d => d.labdecltype == NormalLabOperation || d.labdecltype == AuxiliaryLabOperation } flatMap
      (decl => detdifference_eq(decl.declprocdecl.fpl.fvalueparams, fullState) ::: decl.declprocdecl.fpl.foutparams)
    val localProgXovs = allocatedVarsDecls(labopdecllist)
    (localstate ::: fplLocalXovs ::: localProgXovs).distinct
  }

  def globalState = state ::: ghoststate
  /**
   * fullState uses only declared localstate, whereas completeState uses the computed localState.
   */
  def fullState = globalState ::: localstate
  def completeState = globalState ::: localState

  /**
   * Each sort name is the automaton name followed by a suffix from AutomatonSpecUtils, so changing
   * specname leaves these types unchanged; only name affects them.
   */
  def pcType = Type.mksort(Symbol(name.name + pcSortString)).toType
  def lstateType = Type.mksort(Symbol(name.name + lstateSortString)).toType
  def gstateType = Type.mksort(Symbol(name.name + gstateSortString)).toType
  def stateType = Type.mksort(Symbol(name.name + stateSortString)).toType
  def actionType = Type.mksort(Symbol(name.name + actionSortString)).toType
  def tidType = threadid.typ
  /**
   * These function types map a thread id to that thread's local state or program counter.
   */
  def lsfType = Type.mkfuntype(List(tidType), lstateType)
  def pcfType = Type.mkfuntype(List(tidType), pcType)
}
