/*
 * Generates the proof obligations and defining axioms, as Theorem objects, for a refinement in
 * which each step of the import automaton must be matched by a step of the export automaton or
 * must leave the abstract state unchanged (a tau step). The class fields fix, once at
 * construction, the variables, operators and formula fragments for both automata, and every
 * generator splices these into sequents built with mkseq. The step list comes from
 * mkRefinementStepData, which walks the labelled programs of the import spec. That list is the
 * input to mkRenAxioms and to mkRefinementStepPOs. mkRefinementStepPOs splits conditional actions,
 * looks each one up in actionmap, and passes it to the deterministic, indeterministic or tau
 * generator, each with a global-step or local-step variant.
 */
package kiv.automaton

import kiv.expr.{Ap, Expr, FormulaFct, InstOp, NumOp, Op, PAp, PExpr, Type, Xov}
import kiv.expr.ExprConstrs.{mkall, mkap, mkex, mkopap}
import kiv.expr.Exprfuns.{mkcon, mkeq, mkimp, mkite, mkneg}
import kiv.expr.FormulaPattern.{FunctionModification, Ite}
import kiv.expr.OpXovConstrs.{makeop, mkxov}
import kiv.parser.{AtomicLabOperation, AuxiliaryLabOperation, GlobalLabOperation, NormalLabOperation}
import kiv.printer.Prettyprint
import kiv.prog.{Abort, Annotated, AnyPar, Atomic, Await, Bcall, Call, Choose, Comp, Exprprog, Forall, If0, IntPar,
  Itlchoose, Itlif0, Itllet, Itlpor, Itlwhile, LabOpdecl, Labeled3, Let, Loop, MatchProg, Parasg1, Pblocked, Por,
  Precall, Procdecl, Prog, Pstar, ReturnAsg, ReturnProg, Skip, Throw0, TryCatch, When, While}
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.GlobalSig
import kiv.spec.{AutomatonSpec9, Theorem}
import kiv.util.Basicfuns.el2xl
import kiv.util.Primitive.{detdifference_eq, detintersection, disjoint_eq}
import kiv.util.Typeerror
import AutomatonSpecUtils._

/**
 * specialVarMap supplies the variable used for each state, action and state-function type of the
 * two specs. abstraction is the global abstraction formula and stands for true when absent.
 * localabstractions pairs pc label lists with formulas, and an empty list means the formula holds
 * at every label. actionmap sends each concrete action pattern to the abstract actions it may be
 * matched with. globalExportActions decides, in mapsToGlobalAction, whether an abstract step
 * counts as global.
 */
class TheoremGeneratorRefinement(exportspec : AutomatonSpec9, importspec : AutomatonSpec9,
                                 specialVarMap : Map[Type, Xov],
                                 renOp : Op, absOp : Op, gabsOp : Op, labsOp : Op,
                                 abstraction : Option[Expr], localabstractions : List[(List[String], Expr)],
                                 actionmap : List[(Expr, List[Expr])], globalExportActions: List[NumOp]) {
  /**
   * Builds the variable whose symbol is v's name with "0" appended. The "0" variables stand for
   * the post-state of a step throughout the generated formulas.
   */
  private def mkVar0 (v : Xov) = mkxov(Symbol(v.xovsym.name + "0"))
  /**
   * tid is the thread that takes the step. tid0 names another thread in the "-other" obligations,
   * and tid1 is a third thread that the universal in all_other_tid_elems2 ranges over.
   */
  val tid = importspec.threadid
  val tid0 = mkVar0(tid)
  val tid1 = mkxov(Symbol(tid.xovsym.name + "1"))
  /**
   * Variables for the import automaton's types, each looked up in specialVarMap. A type with no
   * entry makes Map.apply throw NoSuchElementException while the object is being constructed.
   */
  val gs = specialVarMap(importspec.gstateType)
  val gs0 = mkVar0(gs)
  val ls = specialVarMap(importspec.lstateType)
  val ls0 = mkVar0(ls)
  val pc = specialVarMap(importspec.pcType)
  val lsf = specialVarMap(importspec.lsfType)
  val lsf0 = mkVar0(lsf)
  val pcf = specialVarMap(importspec.pcfType)
  val pcf0 = mkVar0(pcf)
  val a = specialVarMap(importspec.actionType)
  val s = specialVarMap(importspec.stateType)
  /**
   * The nullary tau action of the import action type. Unmapped steps default to it in substAction,
   * and mkRenAxioms excludes it when collecting concrete actions.
   */
  val tau = makeop(tauSym, importspec.actionType).toInstOp

  /**
   * The import spec's refinement data is split into the global invariant, the
   * label-to-local-invariant map read by linv_elems, and gsuMap. gsuMap holds triples (label, next
   * label, flag) that mkRefinementStepPOsTau reads.
   */
  val (ginvExpr, linvMap, lstepExpr, gsuMap) = importspec.refinementData
  /**
   * Export-side counterparts of the variables above, again taken from specialVarMap by the export
   * spec's types.
   */
  val ags = specialVarMap(exportspec.gstateType)
  val ags0 = mkVar0(ags)
  val als = specialVarMap(exportspec.lstateType)
  val als0 = mkVar0(als)
  val apc = specialVarMap(exportspec.pcType)
  val apc0 = mkVar0(apc)
  val alsf = specialVarMap(exportspec.lsfType)
  val alsf0 = mkVar0(alsf)
  val apcf = specialVarMap(exportspec.pcfType)
  val apcf0 = mkVar0(apcf)
  val aa = specialVarMap(exportspec.actionType)
  val as = specialVarMap(exportspec.stateType)
  val atau = makeop(tauSym, exportspec.actionType).toInstOp

  /**
   * Of the export spec's refinement data, aginvExpr feeds ginv_elems and ginv_ags0, and alinvMap
   * and alstepExpr are bound here as well.
   */
  val (aginvExpr, alinvMap, alstepExpr, _) = exportspec.refinementData

  /**
   * substSel checks these state variable lists to choose which selector a free variable is
   * rewritten to.
   */
  val gs_vars = importspec.globalState
  val ls_vars = importspec.localState
  val ags_vars = exportspec.globalState
  val als_vars = exportspec.localState

  /**
   * mkstateOp and mkastateOp share one symbol and differ only in type. Each builds a whole state
   * from a global state, a thread-to-local-state function and a thread-to-pc function.
   */
  val mkstateOp = makeop(stateConstrSym, Type.mkfuntype(List(importspec.gstateType, importspec.lsfType, importspec.pcfType), importspec.stateType))
  val mkastateOp = makeop(stateConstrSym, Type.mkfuntype(List(exportspec.gstateType, exportspec.lsfType, exportspec.pcfType), exportspec.stateType))
  /**
   * Step functions over (global state, local state, pc, action). A deterministic step is written
   * as gs0 = gstepf(...), ls0 = lstepf(...) and nextLabel = pcstepf(...), guarded by preOp.
   */
  val lstepfOp = makeop(lstepfOpSym, Type.mkfuntype(List(importspec.gstateType, importspec.lstateType, importspec.pcType, importspec.actionType), importspec.lstateType))
  val gstepfOp = makeop(gstepfOpSym, Type.mkfuntype(List(importspec.gstateType, importspec.lstateType, importspec.pcType, importspec.actionType), importspec.gstateType))
  val pcstepfOp = makeop(pcstepfOpSym, Type.mkfuntype(List(importspec.gstateType, importspec.lstateType, importspec.pcType, importspec.actionType), importspec.pcType))
  val alstepfOp = makeop(lstepfOpSym, Type.mkfuntype(List(exportspec.gstateType, exportspec.lstateType, exportspec.pcType, exportspec.actionType), exportspec.lstateType))
  val agstepfOp = makeop(gstepfOpSym, Type.mkfuntype(List(exportspec.gstateType, exportspec.lstateType, exportspec.pcType, exportspec.actionType), exportspec.gstateType))
  val apcstepfOp = makeop(pcstepfOpSym, Type.mkfuntype(List(exportspec.gstateType, exportspec.lstateType, exportspec.pcType, exportspec.actionType), exportspec.pcType))


  private val autname = importspec.name.name
  private val aautname = exportspec.name.name
  private val lsfType = Type.mkfuntype(List(tid.typ), importspec.lstateType)
  private val pcfType = Type.mkfuntype(List(tid.typ), importspec.pcType)
  private val alsfType = Type.mkfuntype(List(tid.typ), exportspec.lstateType)
  private val apcfType = Type.mkfuntype(List(tid.typ), exportspec.pcType)
  /**
   * Step and init predicates are named from the lowercased automaton name plus a fixed suffix. The
   * step predicate relates a pre-state, an action and a post-state.
   */
  val stepOp = makeop(Symbol(autname.toLowerCase() + stepOpString), Type.mkfuntype(List(importspec.stateType, importspec.actionType, importspec.stateType), GlobalSig.bool_type))
  val astepOp = makeop(Symbol(aautname.toLowerCase() + stepOpString), Type.mkfuntype(List(exportspec.stateType, exportspec.actionType, exportspec.stateType), GlobalSig.bool_type))
  val initOp = makeop(Symbol(autname.toLowerCase() + initOpString), Type.mkfuntype(List(importspec.stateType), GlobalSig.bool_type))
  val ainitOp = makeop(Symbol(aautname.toLowerCase() + initOpString), Type.mkfuntype(List(exportspec.stateType), GlobalSig.bool_type))

  /**
   * Precondition predicate for a deterministic step. The import version appears in lstep_base, and
   * the export version apreOp guards the abstract step in the local-absstep obligations.
   */
  val preOp = makeop(preOpSym, Type.mkfuntype(List(importspec.gstateType, importspec.lstateType, importspec.pcType, importspec.actionType), GlobalSig.bool_type))
  val apreOp = makeop(preOpSym, Type.mkfuntype(List(exportspec.gstateType, exportspec.lstateType, exportspec.pcType, exportspec.actionType), GlobalSig.bool_type))

  /**
   * Seven-argument local step relation (pre global, pre local, pre pc, action, post global, post
   * local, post pc). It stands in for the step functions when a step is indeterministic.
   */
  val lstepOp = makeop(lstepOpSym, Type.mkfuntype(List(importspec.gstateType, importspec.lstateType, importspec.pcType, importspec.actionType, importspec.gstateType, importspec.lstateType, importspec.pcType), GlobalSig.bool_type))
  val alstepOp = makeop(lstepOpSym, Type.mkfuntype(List(exportspec.gstateType, exportspec.lstateType, exportspec.pcType, exportspec.actionType, exportspec.gstateType, exportspec.lstateType, exportspec.pcType), GlobalSig.bool_type))

  /**
   * invOp ranges over a whole state split into global state and per-thread functions. ginvOp
   * covers the global state alone, and linvOp covers one thread's global, local and pc triple.
   */
  val invOp = makeop(Symbol(autname + invOpString), Type.mkfuntype(List(importspec.gstateType, lsfType, pcfType), GlobalSig.bool_type))
  val ainvOp = makeop(Symbol(aautname + invOpString), Type.mkfuntype(List(exportspec.gstateType, alsfType, apcfType), GlobalSig.bool_type))

  val ginvOp = makeop(Symbol(autname + ginvOpString), Type.mkfuntype(List(importspec.gstateType), GlobalSig.bool_type))
  val aginvOp = makeop(Symbol(aautname + ginvOpString), Type.mkfuntype(List(exportspec.gstateType), GlobalSig.bool_type))

  val linvOp = makeop(Symbol(autname + linvOpString), Type.mkfuntype(List(importspec.gstateType, importspec.lstateType, importspec.pcType), GlobalSig.bool_type))
  val alinvOp = makeop(Symbol(aautname + linvOpString), Type.mkfuntype(List(exportspec.gstateType, exportspec.lstateType, exportspec.pcType), GlobalSig.bool_type))

  /**
   * Local abstractions with an empty label list hold at every pc, and the rest are tied to their
   * labels. In localabstractionfma each ranged entry (List("L1","L2"), f) becomes (pc = L1 ∨ pc =
   * L2) → f, and these are conjoined with all the unconditional formulas.
   */
  val (fulllocalabstractions0, rangedlocalabstractions) = localabstractions.partition(x => x._1.isEmpty)
  val fulllocalabstractions = fulllocalabstractions0.map(x => x._2)
  val localabstractionfma : Expr = FormulaFct.mk_t_f_conjunction(rangedlocalabstractions.map({case (labels, ass) => mkimp(FormulaFct.mk_disjunction(labels.map(lab => mkeq(pc, mkpc(lab)))), ass)}) ::: fulllocalabstractions)

  /**
   * The concrete global invariant is taken at the pre- and post-state (gs, gs0), and the abstract
   * one at ags, with state variables rewritten to selectors. Entries that reduce to true are
   * dropped so they add no useless antecedents.
   */
  val ginv_elems = List(substSel(ginvExpr, Nil, gs, ls, ags, als), substSel(ginvExpr, Nil, gs0, ls, ags, als),
    substSel(aginvExpr, Nil, gs, ls, ags, als)).filterNot(_ == GlobalSig.true_op)
  /**
   * Ties the stepping thread to its components: lsf(tid) = ls, lsf0(tid) = ls0 and alsf(tid) =
   * als. It also states that the thread-id selector of every thread's local state, concrete and
   * abstract, gives back that thread's id, both for tid and, through the two quantifiers, for
   * every tid0 other than tid.
   */
  val lsf_elems = List(mkeq(mkap(lsf, List(tid)), ls), mkeq(mkap(lsf0, List(tid)), ls0),
    mkeq(mkap(alsf, List(tid)), als),
    mkeq(mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(exportspec.lstateType), tid.typ)), List(mkap(alsf, List(tid)))), tid),
    mkeq(mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(importspec.lstateType), tid.typ)), List(mkap(lsf, List(tid)))), tid),
    mkall(List(tid0), mkimp(mkneg(mkeq(tid0, tid)),
      mkeq(mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(importspec.lstateType), tid.typ)), List(mkap(lsf, List(tid0)))), tid0))),
    mkall(List(tid0), mkimp(mkneg(mkeq(tid0, tid)),
      mkeq(mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(exportspec.lstateType), tid.typ)), List(mkap(alsf, List(tid0)))), tid0))))

  /**
   * Assumptions about one other thread tid0 ≠ tid: its local state carries its own id, its local
   * invariant holds against both gs and gs0, and its abstract local invariant holds against ags.
   */
  val other_tid_elems = List(mkneg(mkeq(tid, tid0)),
    mkeq(mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(importspec.lstateType), tid.typ)), List(mkap(lsf, List(tid0)))), tid0),
    mkopap(linvOp, List(gs, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)))),
    mkopap(linvOp, List(gs0, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)))),
    mkopap(alinvOp, List(ags, mkap(alsf, List(tid0)), mkap(apcf, List(tid0)))))

  /**
   * Every thread other than tid satisfies the concrete and abstract local invariants and the local
   * abstraction labs in the pre-state.
   */
  val all_other_tid_elems1 = List(mkall(List(tid0), mkimp(mkneg(mkeq(tid0, tid)),
    FormulaFct.mk_t_f_conjunction(List(
      mkopap(linvOp, List(gs, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)))),
      mkopap(alinvOp, List(ags, mkap(alsf, List(tid0)), mkap(apcf, List(tid0)))),
      mkopap(labsOp, List(gs, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)), ags, mkap(alsf, List(tid0)), mkap(apcf, List(tid0)))))))))

  /**
   * The same facts as all_other_tid_elems1, but only for threads distinct from both tid and tid0.
   * The "-other" obligations use it because tid0 is already covered by other_tid_elems and
   * labs_tid0.
   */
  val all_other_tid_elems2 = List(mkall(List(tid1), mkimp(mkcon(mkneg(mkeq(tid1, tid)), mkneg(mkeq(tid1, tid0))),
    FormulaFct.mk_t_f_conjunction(List(
      mkopap(linvOp, List(gs, mkap(lsf, List(tid1)), mkap(pcf, List(tid1)))),
      mkopap(alinvOp, List(ags, mkap(alsf, List(tid1)), mkap(apcf, List(tid1)))),
      mkopap(labsOp, List(gs, mkap(lsf, List(tid1)), mkap(pcf, List(tid1)), ags, mkap(alsf, List(tid1)), mkap(apcf, List(tid1)))))))))

  /**
   * Whole-state invariants at the concrete pre-state, the concrete post-state and the abstract
   * pre-state. The obligations for global steps, which work on whole states, use these instead of
   * the per-thread elements.
   */
  val inv_elems = List(mkopap(invOp, List(gs, lsf, pcf)), mkopap(invOp, List(gs0, lsf0, pcf0)), mkopap(ainvOp, List(ags, alsf, apcf)))

  /**
   * Turns a label into a nullary constant of the import pc type. The label is not checked against
   * any declared label set.
   */
  def mkpc(label : String) : Expr = makeop(Symbol(label), importspec.pcType).toInstOp

  /**
   * Fixes the stepping thread's pc before (lab) and after (lab0) the step, and equates its
   * abstract pc with apc.
   */
  def pcf_elems(lab : String, lab0 : String) = {
    List(mkeq(mkap(pcf, List(tid)), mkpc(lab)), mkeq(mkap(pcf0, List(tid)), mkpc(lab0)), mkeq(mkap(apcf, List(tid)), apc))
  }

  /**
   * Looks up the local invariants for both labels and instantiates them at the pre- and
   * post-state, keeping tid free. A label missing from linvMap makes .get throw
   * NoSuchElementException.
   */
  def linv_elems(lab : String, lab0: String) = {
    val linvElemLab = linvMap.find(_._1 == lab).get._2
    val linvElemLab0 = linvMap.find(_._1 == lab0).get._2
    List(substSel(linvElemLab, List(tid), gs, ls, ags, als), substSel(linvElemLab0, List(tid), gs0, ls0, ags, als),
      mkopap(alinvOp, List(ags, als, apc))).filterNot(_ == GlobalSig.true_op)
  }

  /**
   * Rewrites every free variable of term that is not in nosubst into a selector applied to the
   * matching state expression. For example, x in gs_vars becomes mkSelSym(x)(gsExpr). The checks
   * run in the order global, local, abstract global, abstract local, so a variable in several
   * lists gets the first matching selector. Variables in none of the lists are left unchanged.
   */
  private def substSel(term : Expr, nosubst : List[Xov], gsExpr : Expr, lsExpr : Expr,
                       agsExpr : Expr, alsExpr : Expr) : Expr = {
    val xovli = term.free.filterNot(nosubst.contains)
    val termli = xovli.map(xov => if(gs_vars contains xov) mkopap(makeop(mkSelSym(xov.xovsym), Type.mkfuntype(List(importspec.gstateType), xov.typ)), List(gsExpr))
    else if(ls_vars contains xov) mkopap(makeop(mkSelSym(xov.xovsym), Type.mkfuntype(List(importspec.lstateType), xov.typ)), List(lsExpr))
    else if(ags_vars contains xov) mkopap(makeop(mkSelSym(xov.xovsym), Type.mkfuntype(List(exportspec.gstateType), xov.typ)), List(agsExpr))
    else if(als_vars contains xov) mkopap(makeop(mkSelSym(xov.xovsym), Type.mkfuntype(List(exportspec.lstateType), xov.typ)), List(alsExpr))
    else xov)
    term.subst(xovli, termli, true, false)
  }

  /**
   * Instantiates the global abstraction formula, or true when none is given, by substituting the
   * six given expressions for gs, lsf, pcf, ags, alsf and apcf.
   */
  private def gabsAp(gsExpr : Expr, lsfExpr : Expr, pcfExpr : Expr, agsExpr : Expr, alsfExpr : Expr, apcfExpr : Expr) = {
    abstraction.getOrElse(GlobalSig.true_op).subst(List(gs, lsf, pcf, ags, alsf, apcf), List(gsExpr, lsfExpr, pcfExpr, agsExpr, alsfExpr, apcfExpr), true, false)
  }
  /**
   * Local abstraction for one thread at an unknown pc. It conjoins two facts: the concrete and
   * abstract local states have the same thread-id selector, and localabstractionfma holds with the
   * given pc expressions and with state variables turned into selectors of the given states. The
   * pc guards inside localabstractionfma stay as implications.
   */
  private def labsAp(gsExpr : Expr, lsExpr : Expr, pcExpr : Expr, agsExpr : Expr, alsExpr : Expr, apcExpr : Expr) = {
    val ls_tid = substSel(tid, Nil, gsExpr, lsExpr, agsExpr, alsExpr)
    val als_tid = mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(exportspec.lstateType), tid.typ)), List(alsExpr))
    val localabstraction0 = localabstractionfma.subst(List(pc, apc), List(pcExpr, apcExpr), true, false)
    val localabstraction = substSel(localabstraction0, Nil, gsExpr, lsExpr, agsExpr, alsExpr)
    FormulaFct.mk_t_f_con(mkeq(ls_tid, als_tid), localabstraction)
  }
  /**
   * Local abstraction for a thread whose pc is the known pclabel, so the pc guards can be dropped.
   * With ranged entries (["L1"], f) and (["L2"], g) and pclabel L1, only f and the unconditional
   * formulas are conjoined, and pc is then replaced by the constant for L1.
   */
  private def labsApSpecificPC(gsExpr : Expr, lsExpr : Expr, pclabel : String, agsExpr : Expr, alsExpr : Expr, apcExpr : Expr) = {
    val ls_tid = substSel(tid, Nil, gsExpr, lsExpr, agsExpr, alsExpr)
    val als_tid = mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(exportspec.lstateType), tid.typ)), List(alsExpr))
    val rangedabstractions_for_pclabel = rangedlocalabstractions.filter(x => x._1.contains(pclabel)).map(_._2)
    val localabstraction = FormulaFct.mk_conjunction(rangedabstractions_for_pclabel ::: fulllocalabstractions)
    val localabstraction0 = localabstraction.subst(List(pc, apc), List(mkpc(pclabel), apcExpr), true, false)
    val localabstractionspecific = substSel(localabstraction0, Nil, gsExpr, lsExpr, agsExpr, alsExpr)
    FormulaFct.mk_t_f_con(mkeq(ls_tid, als_tid), localabstractionspecific)
  }

  /**
   * Action expressions of the export spec's atomic and global operations whose procedure is not
   * deterministic (determp is false). mkRefinementStepPOs uses them to classify mapped actions as
   * indeterministic.
   */
  private def mappedIndetermActions : List[Expr] = {
    exportspec.labopdecllist.filter(d => (d.labdecltype eq AtomicLabOperation) || (d.labdecltype eq GlobalLabOperation))
      .flatMap(decl => if (!decl.declproc.determp) List(atomicStepAction(decl, true)) else Nil)
  }

  /**
   * Builds one "0" variable per out-parameter. These stand for the output values an action
   * produces.
   */
  private def mkExVars(varlist : List[Xov]) = {
    varlist.map(xov => mkxov(Symbol(xov.xovsym.name + "0")))
  }

  /**
   * Gives the annotated action, or tau when there is none.
   */
  private def substAction(optaction : Option[Expr]) : Expr = {
    if(optaction.nonEmpty) optaction.get else tau
  }

  /**
   * Builds the action term of an atomic operation. An explicit action has its out-parameters
   * renamed to "0" variables. When nosubst is false, its state variables are also rewritten to
   * selectors of gs, ls, ags and als. Without an explicit action, a fresh operator named by
   * mkatomicActionOpSym is applied to tid (or its selector), the value parameters that are not
   * state variables, and the renamed outputs.
   */
  private def atomicStepAction(decl : LabOpdecl, nosubst : Boolean) : Expr = {
    val inVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams, importspec.fullState)
    val outExVars = mkExVars(decl.declprocdecl.fpl.foutparams)
    if(decl.optaction.nonEmpty){
      if(nosubst) decl.optaction.get.subst(decl.declprocdecl.fpl.foutparams, outExVars, true, false)
      else decl.optaction.get.subst(importspec.fullState ::: decl.declprocdecl.fpl.foutparams ,
        importspec.fullState.map(x => substSel(x, Nil, gs, ls, ags, als)) ::: outExVars, true, false)
    }
    else {
      val atomicActionType = Type.mkfuntype(tid.typ :: (inVars.map(_.typ) ::: outExVars.map(_.typ)), importspec.actionType)
      val atomicOp = makeop(mkatomicActionOpSym(decl.declprocdecl.procsym), atomicActionType)
      mkopap(atomicOp, (if(nosubst) tid else substSel(tid, Nil, gs, ls, ags, als)) :: inVars ::: outExVars)
    }
  }

  /**
   * Action term of a global operation. It is the explicit action unchanged if one is given, else a
   * nullary constant when there are no inputs or outputs, else an operator from
   * mkglobalActionOpSym applied to the inputs and renamed outputs. Unlike atomic actions, no
   * thread id is passed.
   */
  private def globalStepAction(decl : LabOpdecl) = {
    val inVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams, importspec.fullState)
    val outVars = mkExVars(decl.declprocdecl.fpl.foutparams)
    if(decl.optaction.nonEmpty) decl.optaction.get
    else if(inVars.isEmpty && outVars.isEmpty)
      makeop(mkglobalActionOpSym(decl.declprocdecl.procsym), importspec.actionType).toInstOp
    else {
      val globalActionType = Type.mkfuntype(inVars.map(_.typ) ::: outVars.map(_.typ), importspec.actionType)
      val globalOp = makeop(mkglobalActionOpSym(decl.declprocdecl.procsym), globalActionType)
      mkopap(globalOp, inVars ::: outVars)
    }
  }

  /**
   * Collects the raw operators heading an action, descending into both branches of a conditional.
   * Any other form of action throws Typeerror.
   */
  private def getActionOps(action : Expr) : List[NumOp] = action match {
    case Ite(fma, case1, case2) => getActionOps(case1) ::: getActionOps(case2)
    case aop : InstOp=> List(aop.rawop)
    case Ap(aop : InstOp, _) => List(aop.rawop)
    case _ => throw Typeerror("Illegal action when computing actionOps in TheoremGeneratorRefinement")
  }

  /**
   * Head functions of an action. For a conditional application, the tail skips the test and both
   * branches are recursed into. For example, ite(b, f(x), c) gives [f, c]. A constant is returned
   * as is, and any other application gives its function.
   */
  private def actFcts(act : Expr) : List[Expr] = {
    if(act.app && act.fct.iteopp) act.termlist.tail.flatMap(actFcts)
    else if(act.instopp) List(act)
    else List(act.fct)
  }

  /**
   * Initial-state obligation: a concrete initial state that satisfies the invariant must have some
   * abstract state that is initial and abstracts it.
   */
  def mkRefinementInitPO() : Theorem = {
    val state = mkopap(mkstateOp, List(gs, lsf, pcf))
    val astate = mkopap(mkastateOp, List(ags, alsf, apcf))
    val precs = List(mkopap(initOp, List(state)), mkopap(invOp, List(gs, lsf, pcf)))
    val succ = FormulaFct.mk_t_f_ex(List(ags, alsf, apcf), FormulaFct.mk_t_f_con(mkopap(ainitOp, List(astate)), mkopap(absOp, List(state, astate))))
    new Theorem("abs-init", mkseq(precs, List(succ)), Nil, "")
  }

  /**
   * Whole-state simulation theorem. A concrete step with action a, whose renaming aa is computed
   * from the abstract pre-state, must either keep abs with the old abstract state when aa is tau,
   * or be matched by an abstract aa step to a new abstract state that abstracts the concrete
   * post-state.
   */
  def mkAbsTheorem() : Theorem = {
    val prec_state = mkopap(mkstateOp, List(gs, lsf, pcf))
    val prec_state0 = mkopap(mkstateOp, List(gs0, lsf0, pcf0))
    val prec_astate = mkopap(mkastateOp, List(ags, alsf, apcf))
    val succ_astate0 = mkopap(mkastateOp, List(ags0, alsf0, apcf0))

    val step_base = mkopap(stepOp, List(prec_state, a, prec_state0))
    val abs_base = mkopap(absOp, List(prec_state, prec_astate))
    // the concrete action is renamed to an abstract one (possibly tau)
    val ren_base = mkeq(mkopap(renOp, List(a, ags, alsf)), aa)

    val precs = inv_elems ::: List(step_base, abs_base, ren_base)
    val succ = mkite(mkeq(aa, atau),
      mkopap(absOp, List(prec_state0, prec_astate)),
      FormulaFct.mk_t_f_ex(List(ags0, alsf0, apcf0), FormulaFct.mk_t_f_con(mkopap(astepOp, List(prec_astate, aa, succ_astate0)), mkopap(absOp, List(prec_state0, succ_astate0)))))
    new Theorem("abs-theorem", mkseq(precs, List(succ)), Nil, "")
  }

  /**
   * Defining axiom: abs of a concrete and an abstract state is equivalent to the global
   * abstraction together with the local abstraction for every thread.
   */
  def mkAbsAxiom() : Theorem = {
    val prec_state = mkopap(mkstateOp, List(gs, lsf, pcf))
    val prec_astate = mkopap(mkastateOp, List(ags, alsf, apcf))

    val prec = mkopap(absOp, List(prec_state, prec_astate))
    val succ_gabs = mkopap(gabsOp, List(gs, lsf, pcf, ags, alsf, apcf))
    //forall tid: labs(gs, lsf(tid), pcf(tid), ags, alsf(tid), apcf(tid))
    val succ_labs = mkall(List(tid), mkopap(labsOp, List(gs, mkap(lsf, List(tid)), mkap(pcf, List(tid)), ags, mkap(alsf, List(tid)), mkap(apcf, List(tid)))))
    val succ = mkcon(succ_gabs, succ_labs)
    new Theorem("abs-def", mkseq(Nil, List(mkeq(prec, succ))), List("s", "ls"), "")
  }

  /**
   * Defining axiom equating gabsOp on the six state components with the abstraction formula, which
   * is true when none was supplied.
   */
  def mkGabsAxiom() : Theorem = {
    val prec =  mkopap(gabsOp, List(gs, lsf, pcf, ags, alsf, apcf))
    val succ = abstraction.getOrElse(GlobalSig.true_op)
    new Theorem("gabs-def", mkseq(Nil, List(mkeq(prec, succ))), List("s", "ls"), "")
  }

  /**
   * Defining axiom for labsOp on one thread with a free pc. It uses localabstractionfma, so the
   * ranged formulas keep their pc guards.
   */
  def mkLabsAxiom() : Theorem = {
    val prec =  mkopap(labsOp, List(gs, ls, pc, ags, als, apc))
    val ls_tid = substSel(tid, Nil, gs, ls, ags, als)
    val als_tid = mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(exportspec.lstateType), tid.typ)), List(als))
    val succ = FormulaFct.mk_t_f_con(mkeq(ls_tid, als_tid), substSel(localabstractionfma, Nil, gs, ls, ags, als))
    new Theorem("labs-def", mkseq(Nil, List(mkeq(prec, succ))), List("las", "lss"), "")
  }

  /**
   * Collects every concrete action in the step data, splitting conditionals into their branches,
   * dropping tau and removing duplicates. An action counts as missing when no actionmap entry has
   * the same head function. The result lists the mapped axioms, then the missing ones, then
   * ren-tau.
   */
  def mkRenAxioms(stepData : List[RefinementStepData]) : List[Theorem] = {
    val conc_actl = stepData.flatMap({
      case RefinementStepDataLabel(label, action, nextLabel, indeterm) =>
        if(action.app && action.fct.iteopp) action.termlist.tail else List(action)
      case RefinementStepDataGlobal(name, action) =>
        if(action.app && action.fct.iteopp) action.termlist.tail else List(action)
    }).filter(_  != tau).distinct
    val missing_actions = conc_actl.filter({case act => !actionmap.exists({case (cact, _) => actFcts(cact).head == actFcts(act).head})})
    val tauAx = {
      val succ = mkeq(mkopap(renOp, List(tau, ags, alsf)), atau)
      new Theorem("ren-tau", mkseq(Nil, List(succ)), List("s", "ls"), "")
    }
    // One axiom per actionmap entry: the renaming of the concrete action equals one of its
    // abstract actions. The abstract actions' state variables become selectors, with alsf(tid) as
    // the abstract local state, while the concrete action's own free variables stay free.
    val renAxList = actionmap.map({case (impact, expactlist) => {
      val succ = FormulaFct.mk_t_f_disjunction(expactlist.map(expact =>
        mkeq(mkopap(renOp, List(impact, ags, alsf)), substSel(expact, impact.free, gs, ls, ags, mkap(alsf, List(tid))))))
      val actname = actFcts(impact).head.opsym.name
      new Theorem("ren-" + actname, mkseq(Nil, List(succ)), List("s", "ls"), "")
    }})
    // Concrete actions with no actionmap entry rename to the abstract tau.
    val missingRenAxList = missing_actions.map({case elem => {
      val succ = mkeq(mkopap(renOp, List(elem, ags, alsf)), atau)
      val actname = actFcts(elem).head.opsym.name
      new Theorem("ren-" + actname, mkseq(Nil, List(succ)), List("s", "ls"), "")
    }})
    renAxList ::: missingRenAxList ::: List(tauAx)
  }

  /**
   * Two obligations for a deterministic concrete step whose abstract counterpart is a global step.
   * In "-same", the stepping thread's update must preserve the global abstraction and its labs at
   * the next label under some assumed abstract step. In "-other", a second thread tid0 must keep
   * its labs under the new global states.
   */
  def mkRefinementStepPOsDetermGlobalAbsstep (stepDataObj : RefinementStepDataLabel,
                                              optActTest : Option[(Expr, Expr)], uniqueActionName : String) : List[Theorem] = {
    val RefinementStepDataLabel(label1, action1, nextLabel, indeterm) = stepDataObj
    // addPre is the conjunction of conditional tests that led to this branch, as built by
    // mkRefinementStepPOsCases. It is true when the action was not split, and then no extra
    // antecedent is added.
    val (realAction, addPre) = optActTest.getOrElse((action1, GlobalSig.true_op))
    // Occurrences of tid in the action are rewritten through substSel, so they become a
    // local-state selector when tid is one of the state variables.
    val realAction_subst = realAction.subst(List(tid),List(substSel(tid, Nil, gs, ls, ags, als)), true, false)
    val addPreSubst = if(addPre != GlobalSig.true_op) List(substSel(addPre, Nil, gs, ls, ags, als)) else Nil
    val pres_inv = ginv_elems ::: lsf_elems ::: pcf_elems(label1, nextLabel) ::: linv_elems(label1, nextLabel)
    // An indeterministic step is stated through the lstep relation. A deterministic one is stated
    // as its precondition plus equations tying gs0, ls0 and the next pc to the step functions.
    val lstep_base = if (indeterm) {
      mkopap(lstepOp, List(gs, ls, mkpc(label1), realAction_subst, gs0, ls0, mkpc(nextLabel)))
    } else {
      FormulaFct.mk_t_f_conjunction(List(
        mkopap(preOp, List(gs, ls, mkpc(label1), realAction_subst)),
        mkeq(gs0, mkopap(gstepfOp, List(gs, ls, mkpc(label1), realAction_subst))),
        mkeq(ls0, mkopap(lstepfOp, List(gs, ls, mkpc(label1), realAction_subst))),
        mkeq(mkpc(nextLabel), mkopap(pcstepfOp, List(gs, ls, mkpc(label1), realAction_subst)))))
    }
    // The abstract global invariant at the abstract post-state ags0, added only when it is not
    // trivially true.
    val ginv_ags0 = if(aginvExpr != GlobalSig.true_op) List(substSel(aginvExpr, Nil, gs, ls, ags0, als)) else Nil

    val gabs_base = gabsAp(gs, lsf, pcf, ags, alsf, apcf)
    val labs_base = labsApSpecificPC(gs, ls, label1, ags, als, apc)
    val labs_tid0 = labsAp(gs, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)), ags, mkap(alsf, List(tid0)), mkap(apcf, List(tid0)))
    val thm_name = "step-absstep-" + label1 + "-" + nextLabel + "-" + uniqueActionName
    // Finds the actionmap entry by function for applications and by equality for constants. .get
    // throws NoSuchElementException if none matches, which mkRefinementStepPOsCases prevents by
    // calling here only for mapped actions.
    val (c_act, a_actl) = if (realAction.app) actionmap.find({ case (act, aactl) => act.app && act.fct == realAction.fct }).get
    else actionmap.find({ case (act, aactl) => act == realAction }).get
    // Instantiates the abstract actions with the concrete arguments. For example, entry (f(x, y),
    // [g(x)]) applied to realAction f(a, b) gives g(a).
    val a_actl_subst = if (realAction.app) a_actl.map(x => x.subst(el2xl(c_act.termlist), realAction.termlist, true, false)) else a_actl
    val a_actl_subst2 = a_actl_subst.map(act => substSel(act, realAction_subst.free, gs, ls, ags, als))
    val prec_astate = mkopap(mkastateOp, List(ags, alsf, apcf))
    val succ_astate0 = mkopap(mkastateOp, List(ags0, alsf0, apcf0))
    // Each instantiated abstract action gives an assumed abstract step from (ags, alsf, apcf) to
    // (ags0, alsf0, apcf0).
    val a_actl_step = a_actl_subst2.map(act => mkopap(astepOp, List(prec_astate, act, succ_astate0)))

    // In the post-state, lsf and pcf are updated only at tid, to ls0 and nextLabel, and the
    // abstract side is checked at its successor state.
    val pres_A = addPreSubst ::: pres_inv ::: all_other_tid_elems1 ::: a_actl_step ::: ginv_ags0 ::: List(lstep_base, gabs_base, labs_base)
    val succ_A = FormulaFct.mk_t_f_conjunction(List(
      gabsAp(gs0, FunctionModification(lsf, List(tid), ls0), FunctionModification(pcf, List(tid), mkpc(nextLabel)), ags0, alsf0, apcf0),
      labsApSpecificPC(gs0, ls0, nextLabel, ags0, mkap(alsf0, List(tid)), mkap(apcf0, List(tid)))))

    // Here tid0's concrete local state and pc are unchanged (lsf, pcf) while the global states
    // move to gs0 and ags0. Its labs must still hold.
    val pres_B = addPreSubst ::: pres_inv ::: other_tid_elems ::: all_other_tid_elems2 ::: a_actl_step ::: ginv_ags0 ::: List(lstep_base, gabs_base, labs_base, labs_tid0)
    val succ_B = labsAp(gs0, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)), ags0, mkap(alsf0, List(tid0)), mkap(apcf0, List(tid0)))

    List(new Theorem(thm_name + "-same", mkseq(pres_A, List(succ_A)), Nil, ""), new Theorem(thm_name + "-other", mkseq(pres_B, List(succ_B)), Nil, ""))
  }

  /**
   * Like the global-absstep variant, but the abstract step is local to tid and is given by the
   * abstract step functions, each guarded by apreOp. The "-same" succedent must show that one
   * abstract precondition holds and that the updated abstract thread still satisfies gabs and
   * labs.
   */
  def mkRefinementStepPOsDetermLocalAbsstep (stepDataObj : RefinementStepDataLabel,
                                             optActTest : Option[(Expr, Expr)], uniqueActionName : String) : List[Theorem] = {
    val RefinementStepDataLabel(label1, action1, nextLabel, indeterm) = stepDataObj
    val (realAction, addPre) = optActTest.getOrElse((action1, GlobalSig.true_op))
    val realAction_subst = realAction.subst(List(tid),List(substSel(tid, Nil, gs, ls, ags, als)), true, false)
    val addPreSubst = if(addPre != GlobalSig.true_op) List(substSel(addPre, Nil, gs, ls, ags, als)) else Nil
    val pres_inv = ginv_elems ::: lsf_elems ::: pcf_elems(label1, nextLabel) ::: linv_elems(label1, nextLabel)
    val lstep_base = if (indeterm) {
      mkopap(lstepOp, List(gs, ls, mkpc(label1), realAction_subst, gs0, ls0, mkpc(nextLabel)))
    } else {
      FormulaFct.mk_t_f_conjunction(List(
        mkopap(preOp, List(gs, ls, mkpc(label1), realAction_subst)),
        mkeq(gs0, mkopap(gstepfOp, List(gs, ls, mkpc(label1), realAction_subst))),
        mkeq(ls0, mkopap(lstepfOp, List(gs, ls, mkpc(label1), realAction_subst))),
        mkeq(mkpc(nextLabel), mkopap(pcstepfOp, List(gs, ls, mkpc(label1), realAction_subst)))))
    }
    val ginv_ags0 = if(aginvExpr != GlobalSig.true_op) List(substSel(aginvExpr, Nil, gs, ls, ags0, als)) else Nil

    val gabs_base = gabsAp(gs, lsf, pcf, ags, alsf, apcf)
    val labs_base = labsApSpecificPC(gs, ls, label1, ags, als, apc)
    val labs_tid0 = labsAp(gs, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)), ags, mkap(alsf, List(tid0)), mkap(apcf, List(tid0)))
    val thm_name = "step-absstep-" + label1 + "-" + nextLabel + "-" + uniqueActionName
    val (c_act, a_actl) = if (realAction.app) actionmap.find({ case (act, aactl) => act.app && act.fct == realAction.fct }).get
    else actionmap.find({ case (act, aactl) => act == realAction }).get
    val a_actl_subst = if (realAction.app) a_actl.map(x => x.subst(el2xl(c_act.termlist), realAction.termlist, true, false)) else a_actl
    val a_actl_subst2 = a_actl_subst.map(act => substSel(act, realAction_subst.free, gs, ls, ags, als))
    // tid in each abstract action is replaced by the thread-id selector of als, so the abstract
    // precondition refers to the abstract thread's own id.
    val a_actl_pre_aps = a_actl_subst2.map(act => {
      val act_subst = act.subst(List(tid), List(mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(exportspec.lstateType), tid.typ)), List(als))), true, false)
      mkopap(apreOp, List(ags, als, apc, act_subst))
    })
    // For each candidate abstract action, its precondition implies the abstract post-components
    // (ags0, als0, apc0) computed by the abstract step functions.
    val a_actl_pre_ap_imps = a_actl_subst2.map(act => {
      val act_subst = act.subst(List(tid), List(mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(exportspec.lstateType), tid.typ)), List(als))), true, false)
      FormulaFct.mk_t_f_imp(mkopap(apreOp, List(ags, als, apc, act_subst)),
        FormulaFct.mk_t_f_conjunction(List(
          mkeq(ags0, mkopap(agstepfOp, List(ags, als, apc, act_subst))),
          mkeq(als0, mkopap(alstepfOp, List(ags, als, apc, act_subst))),
          mkeq(apc0, mkopap(apcstepfOp, List(ags, als, apc, act_subst))))))
    })
    // The concrete post-state is used whole (lsf0, pcf0), while the abstract functions are updated
    // only at tid, to als0 and apc0.
    val pres_A = addPreSubst ::: pres_inv ::: all_other_tid_elems1 ::: a_actl_pre_ap_imps ::: ginv_ags0 ::: List(lstep_base, gabs_base, labs_base)
    val succ_A = FormulaFct.mk_t_f_conjunction(List(FormulaFct.mk_t_f_disjunction(a_actl_pre_aps),
      gabsAp(gs0, lsf0, pcf0, ags0, FunctionModification(alsf, List(tid), als0), FunctionModification(apcf, List(tid), apc0)),
      labsApSpecificPC(gs0, ls0, nextLabel, ags0, als0, apc0)))

    val pres_B = addPreSubst ::: pres_inv ::: other_tid_elems ::: all_other_tid_elems2 ::: a_actl_pre_ap_imps ::: ginv_ags0 ::: List(lstep_base, gabs_base, labs_base, labs_tid0)
    val succ_B = labsAp(gs0, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)), ags0, mkap(alsf, List(tid0)), mkap(apcf, List(tid0)))

    List(new Theorem(thm_name + "-same", mkseq(pres_A, List(succ_A)), Nil, ""), new Theorem(thm_name + "-other", mkseq(pres_B, List(succ_B)), Nil, ""))
  }

  /**
   * Decides whether the concrete action's abstract counterparts include a global export action. A
   * conditional is split into its two branches, and each branch is looked up by equality for
   * constants or by function otherwise. A branch without an entry throws Typeerror. The result is
   * true as soon as one abstract head operator is in globalExportActions.
   */
  private def mapsToGlobalAction(concAction : Expr) : Boolean = {
    val concActions = if(concAction.itep) List(concAction.fma2, concAction.fma3) else List(concAction)
    val absActions = concActions.flatMap({case concAction => {
      if(concAction.instopp){
        val aactions = actionmap.find({case (aAct, _) => aAct == concAction}).map(_._2)
        if(aactions.isEmpty) throw Typeerror("Cannot find action " + concAction + " in actionMap")
        aactions.get
      }
      else {
        val aactions = actionmap.find({case (aAct, _) => aAct.app && aAct.fct == concAction.fct}).map(_._2)
        if(aactions.isEmpty) throw Typeerror("Cannot find action " + concAction.fct + " in actionMap")
        aactions.get
      }
    }})
    val absActionFcts = absActions.map(a => if(a.instopp) a.rawop else a.fct.rawop)
    !disjoint_eq(absActionFcts, globalExportActions)
  }

  /**
   * Dispatches deterministic obligations. Labelled steps choose the global or local abstract-step
   * variant through mapsToGlobalAction. A step of a global operation gets a single whole-state
   * obligation: some abstract step by one of the mapped actions must reach an abstract state that
   * abstracts the concrete post-state.
   */
  def mkRefinementStepPOsDeterm (stepDataObj : RefinementStepData,
                                 optActTest : Option[(Expr, Expr)], uniqueActionName : String) : List[Theorem] = {
    stepDataObj match {
      case data@RefinementStepDataLabel(_, action, _, _) => {
        // the obligations differ depending on whether the abstract step is global or local
        val realAction = if (optActTest.isDefined) optActTest.get._1 else action
        val absStepIsGlobal = mapsToGlobalAction(realAction)
        if (absStepIsGlobal) mkRefinementStepPOsDetermGlobalAbsstep(data, optActTest, uniqueActionName)
        else mkRefinementStepPOsDetermLocalAbsstep(data, optActTest, uniqueActionName)
      }
      case RefinementStepDataGlobal(name, action) => {
        val (realAction, addPre) = optActTest.getOrElse((action, GlobalSig.true_op))
        val addPreSubst = if(addPre != GlobalSig.true_op) List(substSel(addPre, Nil, gs, ls, ags, als)) else Nil
        val prec_state = mkopap(mkstateOp, List(gs, lsf, pcf))
        val prec_state0 = mkopap(mkstateOp, List(gs0, lsf0, pcf0))
        val prec_astate = mkopap(mkastateOp, List(ags, alsf, apcf))
        val succ_astate0 = mkopap(mkastateOp, List(ags0, alsf0, apcf0))
        val step_base = mkopap(stepOp, List(prec_state, realAction, prec_state0))
        val abs_base = mkopap(absOp, List(prec_state, prec_astate))
        val realAction_fct = if (realAction.instopp) realAction else realAction.fct
        // Entries that are constants match by equality, and the others match by head function
        // against realAction_fct.
        val (c_act, a_actl) = actionmap.find({ case (act, aactl) => if(act.instopp) act == realAction_fct else act.fct == realAction_fct }).get
        val a_actl_subst = if (realAction.app) a_actl.map(x => x.subst(el2xl(c_act.termlist), realAction.termlist, true, false)) else a_actl
        val a_actl_subst2 = a_actl_subst.map(act => substSel(act, realAction.free, gs, ls, ags, als))
        val a_actl_step = a_actl_subst2.map(act => mkopap(astepOp, List(prec_astate, act, succ_astate0)))

        val precs = addPreSubst ::: inv_elems ::: List(step_base, abs_base)
        val succ = FormulaFct.mk_t_f_ex(List(ags0, alsf0, apcf0),
          FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_disjunction(a_actl_step), mkopap(absOp, List(prec_state0, succ_astate0))))
        List(new Theorem("step-absstep-" + name + "-" + actionName(realAction), mkseq(precs, List(succ)), Nil, ""))
      }
    }
  }

  /**
   * Obligations for a concrete step with no actionmap entry, where the abstract state must stay
   * the same. "-same" checks gabs and the stepping thread's labs at nextLabel against the
   * unchanged abstract state. "-other" checks tid0's labs under gs0.
   */
  def mkRefinementStepPOsTau(stepDataObj : RefinementStepData,
                             optActTest : Option[(Expr, Expr)], uniqueActionName : String) : List[Theorem] = stepDataObj match {
    case RefinementStepDataLabel(label1, action, nextLabel, indeterm) => {
      val (realAction, addPre) = optActTest.getOrElse((action, GlobalSig.true_op))
      val addPreSubst = if(addPre != GlobalSig.true_op) List(substSel(addPre, Nil, gs, ls, ags, als)) else Nil
      val pres_inv = ginv_elems ::: lsf_elems ::: pcf_elems(label1, nextLabel) ::: linv_elems(label1, nextLabel)
      val lstep_base = if (indeterm) {
        mkopap(lstepOp, List(gs, ls, mkpc(label1), realAction, gs0, ls0, mkpc(nextLabel)))
      } else {
        FormulaFct.mk_t_f_conjunction(List(
          mkopap(preOp, List(gs, ls, mkpc(label1), realAction)),
          mkeq(gs0, mkopap(gstepfOp, List(gs, ls, mkpc(label1), realAction))),
          mkeq(ls0, mkopap(lstepfOp, List(gs, ls, mkpc(label1), realAction))),
          mkeq(mkpc(nextLabel), mkopap(pcstepfOp, List(gs, ls, mkpc(label1), realAction)))))
      }
      val gabs_base = gabsAp(gs, lsf, pcf, ags, alsf, apcf)
      val labs_base = labsApSpecificPC(gs, ls, label1, ags, als, apc)
      val labs_tid0 = labsAp(gs, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)), ags, mkap(alsf, List(tid0)), mkap(apcf, List(tid0)))
      val thm_name = "step-absstep-" + label1 + "-" + nextLabel + "-" + uniqueActionName
      val pres_C = addPreSubst ::: pres_inv ::: all_other_tid_elems1 ::: List(lstep_base, gabs_base, labs_base)
      val succ_C = FormulaFct.mk_t_f_con(gabsAp(gs0, lsf0, pcf0, ags, alsf, apcf), labsApSpecificPC(gs0, ls0, nextLabel, ags, als, apc))

      val pres_D = addPreSubst ::: pres_inv ::: other_tid_elems ::: all_other_tid_elems2 ::: List(lstep_base, gabs_base, labs_base, labs_tid0)
      val succ_D = labsAp(gs0, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)), ags, mkap(alsf, List(tid0)), mkap(apcf, List(tid0)))

      // the obligation for other threads is only needed if the step may change the global state
      val globalStateUnchanged = gsuMap.find(e => e._1 == label1 && e._2 == nextLabel).get._3

      new Theorem(thm_name + "-same", mkseq(pres_C, List(succ_C)), Nil, "") ::
        (if (globalStateUnchanged) Nil
        else List(new Theorem(thm_name + "-other", mkseq(pres_D, List(succ_D)), Nil, "")))
    }
    // A global operation with an unmapped action must keep abs between the concrete post-state and
    // the unchanged abstract state.
    case RefinementStepDataGlobal(name, action) => {
      val (realAction, addPre) = optActTest.getOrElse((action, GlobalSig.true_op))
      val addPreSubst = if(addPre != GlobalSig.true_op) List(substSel(addPre, Nil, gs, ls, ags, als)) else Nil
      val prec_state = mkopap(mkstateOp, List(gs, lsf, pcf))
      val prec_state0 = mkopap(mkstateOp, List(gs0, lsf0, pcf0))
      val prec_astate = mkopap(mkastateOp, List(ags, alsf, apcf))
      val step_base = mkopap(stepOp, List(prec_state, realAction, prec_state0))
      val abs_base = mkopap(absOp, List(prec_state, prec_astate))
      val precs = addPreSubst ::: inv_elems ::: List(step_base, abs_base)
      val succ = mkopap(absOp, List(prec_state0, prec_astate))
      List(new Theorem("step-absstep-" + name + "-tau", mkseq(precs, List(succ)), Nil, ""))
    }
  }

  /**
   * Entry point for step obligations. It computes the head functions of the nondeterministic
   * export actions once, then case-splits every step. Steps with no conditional and no mapping
   * each give one or two theorems.
   */
  def mkRefinementStepPOs(stepDatas : List[RefinementStepData]) : List[Theorem] = {
    val nondetermActionFcts = mappedIndetermActions map {case act => if(act.instopp) act else act.fct}
    stepDatas.flatMap(stepData => mkRefinementStepPOsCases(stepData, None, nondetermActionFcts))
  }

  /**
   * Conditional actions are split recursively, and the substituted tests are accumulated into the
   * additional precondition. For example, ite(b, ite(c, f, g), h) gives three cases: (f, b ∧ c),
   * (g, b ∧ ¬c) and (h, ¬b). At a leaf, a mapped action is deterministic when none of its abstract
   * actions' head functions is nondeterministic. An unmapped action gets tau obligations.
   */
  def mkRefinementStepPOsCases(stepData : RefinementStepData,
                               optActTest : Option[(Expr, Expr)], nondetermActionFcts : List[Expr]) : List[Theorem] = {
    val subcaseAction = if(optActTest.isEmpty) stepData.action else optActTest.get._1
    subcaseAction match {
      case Ite(test, act1, act2) => {
        val testSubst = substSel(test, Nil, gs, ls, ags, als)
        val (positiveTest, negativeTest) = if(optActTest.isEmpty) (testSubst, mkneg(testSubst))
        else (mkcon(optActTest.get._2, testSubst), mkcon(optActTest.get._2, mkneg(testSubst)))
        mkRefinementStepPOsCases(stepData, Some((act1, positiveTest)), nondetermActionFcts) :::
          mkRefinementStepPOsCases(stepData, Some((act2, negativeTest)), nondetermActionFcts)
      }
      case _ => {
        val act_fct = if(subcaseAction.instopp) subcaseAction else subcaseAction.fct
        val act_mapelem = actionmap.find({case (fctSym, _) => if(fctSym.instopp) fctSym == act_fct else fctSym.fct == act_fct})
        if(!act_mapelem.isEmpty) {
          //action is mapped, only use actionmap to generate PO
          val a_actl = act_mapelem.get._2
          val isDeterministic = detintersection(a_actl.flatMap(actFcts), nondetermActionFcts).isEmpty
          if(isDeterministic) mkRefinementStepPOsDeterm(stepData, optActTest, actionName(subcaseAction))
          else List(mkRefinementStepPOIndeterm(stepData, optActTest, actionName(subcaseAction)))
        }
        else {
          mkRefinementStepPOsTau(stepData, optActTest, "tau")
        }
      }
    }
  }

  /**
   * Dispatches indeterministic obligations, one theorem per step. Labelled steps choose a variant
   * through mapsToGlobalAction, and global operations get the existential whole-state obligation.
   */
  def mkRefinementStepPOIndeterm(stepDataObj : RefinementStepData,
                                 optActTest : Option[(Expr, Expr)], uniqueActionName : String) : Theorem = {
    stepDataObj match {
      case data@RefinementStepDataLabel(_, action, _, _) => {
        // the obligation differs depending on whether the abstract step is global or local
        val realAction = if (optActTest.isDefined) optActTest.get._1 else action
        val absStepIsGlobal = mapsToGlobalAction(realAction)
        if (absStepIsGlobal) mkRefinementStepPOIndetermGlobalAbsstep(data, optActTest, uniqueActionName)
        else mkRefinementStepPOIndetermLocalAbsstep(data, optActTest, uniqueActionName)
      }
      case RefinementStepDataGlobal(name, action) => {
        val (realAction, addPre) = optActTest.getOrElse((action, GlobalSig.true_op))
        val addPreSubst = if(addPre != GlobalSig.true_op) List(substSel(addPre, Nil, gs, ls, ags, als)) else Nil
        val prec_state = mkopap(mkstateOp, List(gs, lsf, pcf))
        val prec_state0 = mkopap(mkstateOp, List(gs0, lsf0, pcf0))
        val prec_astate = mkopap(mkastateOp, List(ags, alsf, apcf))
        val succ_astate0 = mkopap(mkastateOp, List(ags0, alsf0, apcf0))
        val step_base = mkopap(stepOp, List(prec_state, realAction, prec_state0))
        val abs_base = mkopap(absOp, List(prec_state, prec_astate))
        // The match compares functions by reference (eq), unlike the equality used in the
        // deterministic lookups.
        val (c_act, a_actl) = actionmap.find({ case (act, aactl) => act.fct eq realAction.fct }).get
        val a_actl_subst = if (realAction.app) a_actl.map(x => x.subst(el2xl(c_act.termlist), realAction.termlist, true, false)) else a_actl
        val a_actl_subst2 = a_actl_subst.map(act => substSel(act, realAction.free, gs, ls, ags, als))
        val a_actl_step = a_actl_subst2.map(act => mkopap(astepOp, List(prec_astate, act, succ_astate0)))
        val precs = addPreSubst ::: inv_elems ::: List(step_base, abs_base)
        val succ = FormulaFct.mk_t_f_ex(List(ags0, alsf0, apcf0),
          FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_disjunction(a_actl_step), mkopap(absOp, List(prec_state0, succ_astate0))))
        new Theorem("step-absstep-" + name + "-" + uniqueActionName, mkseq(precs, List(succ)), Nil, "")
      }
    }
  }

  /**
   * Indeterministic step with a global abstract counterpart. There must be an abstract post-state,
   * reached by some mapped abstract action, that abstracts the concrete post-state in which lsf
   * and pcf change only at tid.
   */
  def mkRefinementStepPOIndetermGlobalAbsstep(stepDataObj : RefinementStepDataLabel,
                                              optActTest : Option[(Expr, Expr)], uniqueActionName : String) : Theorem = {
    val RefinementStepDataLabel(label1, action1, nextLabel, indeterm) = stepDataObj
    val (realAction, addPre) = optActTest.getOrElse((action1, GlobalSig.true_op))
    val addPreSubst = if(addPre != GlobalSig.true_op) List(substSel(addPre, Nil, gs, ls, ags, als)) else Nil
    val pres_inv = ginv_elems ::: lsf_elems ::: pcf_elems(label1, nextLabel) ::: linv_elems(label1, nextLabel)
    val lstep_base = if (indeterm) {
      mkopap(lstepOp, List(gs, ls, mkpc(label1), realAction, gs0, ls0, mkpc(nextLabel)))
    } else {
      FormulaFct.mk_t_f_conjunction(List(
        mkopap(preOp, List(gs, ls, mkpc(label1), realAction)),
        mkeq(gs0, mkopap(gstepfOp, List(gs, ls, mkpc(label1), realAction))),
        mkeq(ls0, mkopap(lstepfOp, List(gs, ls, mkpc(label1), realAction))),
        mkeq(mkpc(nextLabel), mkopap(pcstepfOp, List(gs, ls, mkpc(label1), realAction)))))
    }
    val gabs_base = gabsAp(gs, lsf, pcf, ags, alsf, apcf)
    val labs_base = labsApSpecificPC(gs, ls, label1, ags, als, apc)
    val prec_astate = mkopap(mkastateOp, List(ags, alsf, apcf))
    val succ_astate0 = mkopap(mkastateOp, List(ags0, alsf0, apcf0))
    val (c_act, a_actl) = actionmap.find({ case (act, aactl) => act.fct eq realAction.fct }).get
    val a_actl_subst = if (realAction.app) a_actl.map(x => x.subst(el2xl(c_act.termlist), realAction.termlist, true, false)) else a_actl
    val a_actl_subst2 = a_actl_subst.map(act => substSel(act, realAction.free, gs, ls, ags, als))
    val a_actl_step = a_actl_subst2.map(act => mkopap(astepOp, List(prec_astate, act, succ_astate0)))

    val pres = addPreSubst ::: pres_inv ::: all_other_tid_elems1 ::: List(lstep_base, gabs_base, labs_base)
    val prec_state0 = mkopap(mkstateOp, List(gs0, FunctionModification(lsf, List(tid), ls0), FunctionModification(pcf, List(tid), mkpc(nextLabel))))
    val succ = FormulaFct.mk_t_f_ex(List(ags0, alsf0, apcf0),
      FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_disjunction(a_actl_step),  mkopap(absOp, List(prec_state0, succ_astate0))))

    val thm_name = "step-absstep-" + label1 + "-" + nextLabel +"-" + uniqueActionName
    new Theorem(thm_name, mkseq(pres, List(succ)), Nil, "")
  }

  /**
   * Indeterministic step with a local abstract counterpart. The existential asks for abstract
   * post-components (ags0, als0, apc0) such that one mapped action satisfies the abstract lstep
   * relation, the abstract global invariant holds, gabs and the stepping thread's labs hold after
   * the update, and tid0's labs survives the new global states.
   */
  def mkRefinementStepPOIndetermLocalAbsstep(stepDataObj : RefinementStepDataLabel,
                                             optActTest : Option[(Expr, Expr)], uniqueActionName : String) : Theorem = {
    val RefinementStepDataLabel(label1, action1, nextLabel, indeterm) = stepDataObj
    val (realAction, addPre) = optActTest.getOrElse((action1, GlobalSig.true_op))
    val addPreSubst = if(addPre != GlobalSig.true_op) List(substSel(addPre, Nil, gs, ls, ags, als)) else Nil
    val pres_inv = ginv_elems ::: lsf_elems ::: pcf_elems(label1, nextLabel) ::: linv_elems(label1, nextLabel)
    val lstep_base = if (indeterm) {
      mkopap(lstepOp, List(gs, ls, mkpc(label1), realAction, gs0, ls0, mkpc(nextLabel)))
    } else {
      FormulaFct.mk_t_f_conjunction(List(
        mkopap(preOp, List(gs, ls, mkpc(label1), realAction)),
        mkeq(gs0, mkopap(gstepfOp, List(gs, ls, mkpc(label1), realAction))),
        mkeq(ls0, mkopap(lstepfOp, List(gs, ls, mkpc(label1), realAction))),
        mkeq(mkpc(nextLabel), mkopap(pcstepfOp, List(gs, ls, mkpc(label1), realAction)))))
    }

    val gabs_base = gabsAp(gs, lsf, pcf, ags, alsf, apcf)
    val labs_base = labsApSpecificPC(gs, ls, label1, ags, als, apc)
    val (c_act, a_actl) = actionmap.find({ case (act, aactl) => act.fct eq realAction.fct }).get
    val a_actl_subst = if (realAction.app) a_actl.map(x => x.subst(el2xl(c_act.termlist), realAction.termlist, true, false)) else a_actl
    val a_actl_subst2 = a_actl_subst.map(act => substSel(act, realAction.free, gs, ls, ags, als))
    val a_actl_lstep = a_actl_subst2.map(act => mkopap(alstepOp, List(ags, als, apc, act, ags0, als0, apc0)))

    val pres = addPreSubst ::: pres_inv ::: other_tid_elems ::: all_other_tid_elems1 ::: List(lstep_base, gabs_base, labs_base)
    val succ = mkex(List(ags0, als0, apc0),
      FormulaFct.mk_t_f_conjunction(List(FormulaFct.mk_t_f_disjunction(a_actl_lstep), mkopap(aginvOp, List(ags0)),
        gabsAp(gs0, lsf0, pcf0, ags0, FunctionModification(alsf, List(tid), als0), FunctionModification(apcf, List(tid), apc0)),
        labsApSpecificPC(gs0, ls0, nextLabel, ags0, als0, apc0),
        labsAp(gs0, mkap(lsf, List(tid0)), mkap(pcf, List(tid0)), ags0, mkap(alsf, List(tid0)), mkap(apcf, List(tid0))))))

    val thm_name = "step-absstep-" + label1 + "-" + nextLabel +"-" + uniqueActionName
    new Theorem(thm_name, mkseq(pres, List(succ)), Nil, "")
  }

  // for conditional actions the name of the first branch is used
  private def actionName(action : Expr) : String = {
    // For ite(b, f(x), g) the name is the printed f, the function of the first branch. For other
    // applications it is the printed head function, and for constants the printed constant.
    action match {
      case Ap(fct, termlist) if fct.iteopp => actionName(termlist.tail.head)
      case Ap(fct, _) => Prettyprint.xpp(fct)
      case _ => Prettyprint.xpp(action)
    }
  }

  /**
   * Collects step data for every labelled operation of the import spec, and distinct drops
   * repeated entries. For a normal operation, auxiliary calls are inlined first. The invocation
   * step then runs from the operation's label to the first label of its body, with either an
   * operator named "inv" plus the procedure name applied to tid and the "0"-renamed inputs, or the
   * declared action with its inputs renamed. The steps inside the body follow.
   */
  def mkRefinementStepData() : List[RefinementStepData] = {
    val normalDecls = importspec.labopdecllist.filter(_.labdecltype eq NormalLabOperation)
    val normalDeclData = normalDecls.flatMap(decl => {
      val correctProg = inlineAuxiliaryCalls(decl.declprocdecl.prog, "", decl.declprocdecl, importspec.labopdecllist
        .filter(_.labdecltype eq AuxiliaryLabOperation), None, None)
      val inputVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams, importspec.fullState)
      val exVars = inputVars.map(xov => mkxov(Symbol(xov.xovsym.name + "0")))
      val expr = if(decl.optaction.isEmpty) {
        val invActionType = Type.mkfuntype(tid.typ :: inputVars.map(_.typ) , importspec.actionType)
        val invOp = makeop(Symbol("inv" + decl.declprocdecl.procsym.name), invActionType)
        mkopap(invOp, tid :: exVars)
      }
      else decl.optaction.get.subst(inputVars, exVars, true, false)
      // optlabel.get throws if a normal operation has no label. progNextLabels(...).head throws if
      // the body has no label.
      val label = RefinementStepDataLabel(decl.optlabel.get, expr, progNextLabels(correctProg).head, false)
      label :: mkStepDataNormalProg(correctProg, "", Nil, decl.declprocdecl, None)
    })

    val atomicDecls = importspec.labopdecllist.filter(_.labdecltype eq AtomicLabOperation)
    // An atomic operation is one step from its label to its return label, marked indeterministic
    // when its procedure is not deterministic.
    val atomicDeclData = atomicDecls.map(decl => RefinementStepDataLabel(decl.optlabel.get, atomicStepAction(decl, true),
      atomicStepReturnLabel(decl), !decl.declproc.determp))
    val globalDecls = importspec.labopdecllist.filter(_.labdecltype eq GlobalLabOperation)
    // A global operation is keyed by its procedure name with every "#" removed, and it carries no
    // labels.
    val globalDeclData = globalDecls.map(decl => RefinementStepDataGlobal(decl.declprocdecl.procsym.name.replace("#", ""),
                                                                          globalStepAction(decl)))

    (normalDeclData ::: atomicDeclData ::: globalDeclData).distinct
  }

  /**
   * Walks a program and emits one step datum per labelled control transition. label is the label
   * of the enclosing annotation and is empty when there is none. customAction is that annotation's
   * action. nextCompLabels is a stack of labels that control reaches once the current program
   * finishes, with its head as the immediate successor.
   */
  def mkStepDataNormalProg(alpha : PExpr, label : String, nextCompLabels: List[String], procdecl: Procdecl,
                           customAction : Option[Expr]) : List[RefinementStepDataLabel] = alpha match {
    case ap : PAp => throw Typeerror("mkStepDataNormalProg: " + Prettyprint.xpp(ap) + " not supported as a program.")
    case expr : Expr => throw Typeerror("mkStepDataNormalProg: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")
    case prog : Prog => prog match {
      // A labelled await at the head of a sequence steps to the first label of the rest. It falls
      // back to the enclosing successor, and then to "" when neither exists.
      case Comp(annotated : Annotated, prog2) if annotated.optlabel.nonEmpty && annotated.optProg.exists(_.isInstanceOf[Await]) => {
        val nextLabel = (progNextLabels(prog2) ::: nextCompLabels ::: List("")).head
        RefinementStepDataLabel(annotated.optlabel.get, substAction(annotated.optaction), nextLabel, false) ::
          mkStepDataNormalProg(prog2, "", nextCompLabels, procdecl, None)
      }
      // The first part's successor is the first label of prog2, pushed onto the stack.
      // progNextLabels(prog2).head throws if prog2 has no label.
      case Comp(prog1, prog2) => {
        val list1 = mkStepDataNormalProg(prog1, "", progNextLabels(prog2).head :: nextCompLabels, procdecl, None)
        val list2 = mkStepDataNormalProg(prog2, "", nextCompLabels, procdecl, None)
        list1 ::: list2
      }
      // A labelled abort is a step from its label back to the same label.
      case Abort => if (label.nonEmpty) {
        RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, label, false) :: Nil
      } else Nil
      // Simple statements give one step to the enclosing successor. nextCompLabels.head throws if
      // the stack is empty.
      case _ : Parasg1 | Skip | _ : Atomic | _ : Call | _ : Loop => {
        if (label.nonEmpty) {
          RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, nextCompLabels.head, false) :: Nil
        } else Nil
      }
      // A labelled let steps into the first label of its body, which is then walked without a
      // label.
      case _ : Let => {
        val list2 = if (label.nonEmpty) {
          List(RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, progNextLabels(alpha.prog).head, false))
        } else Nil
        list2 ::: mkStepDataNormalProg(alpha.prog, "", nextCompLabels, procdecl, None)
      }
      // Unlike Let, Itllet always emits its step, even with an empty label, and falls back to the
      // enclosing successor when the body has no label.
      case _ : Itllet => {
        val list2 = List(RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau,
          (progNextLabels(alpha.prog) ::: nextCompLabels).head, false))
        list2 ::: mkStepDataNormalProg(alpha.prog, "", nextCompLabels, procdecl, None)
      }
      // Two steps from the condition's label: one into the then-branch and one into the
      // else-branch. When there is no else-branch, the second goes to the enclosing successor.
      case _ : If0 => {
        val list2 = if (label.nonEmpty) {
          List(RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, progNextLabels(alpha.prog1).head, false),
            RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, if (alpha.optprog2.nonEmpty)
              progNextLabels(alpha.prog2).head else nextCompLabels.head, false))
        } else Nil
        list2 ::: mkStepDataNormalProg(alpha.prog1, "", nextCompLabels, procdecl, None) :::
          mkStepDataNormalProg(alpha.prog2, "", nextCompLabels, procdecl, None)
      }
      // Two steps from the label, one into each alternative's first label. Both alternatives are
      // then walked with the same successor stack.
      case _ : Por => {
        val list2 = if (label.nonEmpty) {
          List(RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, progNextLabels(alpha.prog1).head, false),
            RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, progNextLabels(alpha.prog2).head, false)
          )
        } else Nil
        list2 ::: mkStepDataNormalProg(alpha.prog1, "", nextCompLabels, procdecl, None) :::
          mkStepDataNormalProg(alpha.prog2, "", nextCompLabels, procdecl, None)
      }
      // Itlif0 and Itlpor always emit both steps, even with an empty label. Each branch falls back
      // to the enclosing successor when it has no label.
      case _ : Itlif0 | _ : Itlpor => {
        List(RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, (progNextLabels(alpha.prog1) ::: nextCompLabels).head, false),
          RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, (progNextLabels(alpha.prog2) ::: nextCompLabels).head, false)) :::
          mkStepDataNormalProg(alpha.prog1, "", nextCompLabels, procdecl, None) :::
          mkStepDataNormalProg(alpha.prog2, "", nextCompLabels, procdecl, None)
      }
      // Two steps from the label, into the first labels of the two sub-programs, which are then
      // walked.
      case _ : Choose => {
        val list2 = if (label.nonEmpty) {
          List(RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, progNextLabels(alpha.prog).head, false),
            RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, progNextLabels(alpha.prog2).head, false))
        } else Nil
        list2 ::: mkStepDataNormalProg(alpha.prog, "", nextCompLabels, procdecl, None) :::
          mkStepDataNormalProg(alpha.prog2, "", nextCompLabels, procdecl, None)
      }
      // The Itlchoose counterpart of Choose: both steps are emitted regardless of label, with the
      // enclosing successor as fallback.
      case _ : Itlchoose => {
        List(RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, (progNextLabels(alpha.prog) ::: nextCompLabels).head, false),
          RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, (progNextLabels(alpha.prog2) ::: nextCompLabels).head, false)) :::
          mkStepDataNormalProg(alpha.prog, "", nextCompLabels, procdecl, None) :::
          mkStepDataNormalProg(alpha.prog2, "", nextCompLabels, procdecl, None)
      }
      // One step into the body and one out to the successor. The body's successor becomes the loop
      // label itself, replacing the stack head. For example, a loop at L3 inside stack [L9, L12]
      // walks its body with [L3, L12].
      case _ : While => {
        val list2 = if (label.nonEmpty) {
          List(RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, progNextLabels(alpha.prog).head, false),
            RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, nextCompLabels.head, false))
        } else Nil
        list2 ::: mkStepDataNormalProg(alpha.prog, "", label :: nextCompLabels.tail, procdecl, None)
      }
      // Itlwhile emits both steps regardless of label. The entry step falls back to the loop label
      // when the body has no label.
      case _ : Itlwhile => {
        List(RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, (progNextLabels(alpha.prog) ::: label :: nextCompLabels.tail).head, false),
          RefinementStepDataLabel(label, if (customAction.nonEmpty) customAction.get else tau, nextCompLabels.head, false)) :::
          mkStepDataNormalProg(alpha.prog, "", label :: nextCompLabels.tail, procdecl, None)
      }
      // A labelled return gives one step to its return label. Without an explicit action, an
      // operator named "ret" plus the procedure name is applied to tid and the out-parameters. Any
      // other labelled program is walked with this label and action. An annotation without both a
      // label and a program throws Typeerror.
      case annotated : Annotated => (annotated.optlabel, annotated.optProg) match {
        case (Some(lbl), Some(returnProg : ReturnProg)) => {
          val returnAction = if(annotated.optaction.isEmpty){
            val retActionType = Type.mkfuntype(tid.typ :: procdecl.proc.proctype.moutparams , importspec.actionType)
            val retOp = makeop(Symbol("ret" + procdecl.procsym.name), retActionType)
            mkopap(retOp, tid :: procdecl.fpl.foutparams)
          }
          else annotated.optaction.get
          List(RefinementStepDataLabel(lbl, returnAction, returnProg.returnlabel.get, false))
        }
        case (Some(lbl), Some(prog)) => mkStepDataNormalProg(prog, lbl, nextCompLabels, procdecl, annotated.optaction)
        case _ => throw Typeerror("Illegal annotation without program in mkStepDataNormalProg")
      }
      // An unlabelled return produces no step.
      case _ : ReturnProg => Nil
      // Concurrency, call and exception constructs are rejected with Typeerror.
      case _ : AnyPar | _ : Await | _ : Bcall | _ : Call | _ : Exprprog | _ : Forall | _ : IntPar | Pblocked =>
        throw Typeerror("Illegal program in mkStepDataNormalProg")
      case _ : Precall | _ : Throw0 | _ : TryCatch | _ : Pstar | _ : ReturnAsg | _ : When | _ : Labeled3 | _ : MatchProg =>
        throw Typeerror("Illegal program in mkStepDataNormalProg")
    }
  }
}
