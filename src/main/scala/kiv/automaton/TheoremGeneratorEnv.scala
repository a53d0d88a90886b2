package kiv.automaton

import kiv.expr.{Expr, Exprfuns, FormulaFct, InstOp, Op, PExpr, Type, Xov}
import kiv.expr.ExprConstrs.{mkall, mkap, mkbox, mkdia, mkex, mkopap}
import kiv.expr.Exprfuns.{mkequiv, mkeq, mkimp, mkneg}
import kiv.expr.FormulaPattern.FunctionModification
import kiv.expr.OpXovConstrs.{makeop, mkcachedxov, mkxov}
import kiv.parser.{AuxiliaryLabOperation, GlobalLabOperation}
import kiv.printer.Prettyprint
import kiv.proof.TreeConstrs.mkseq
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.spec.Theorem
import kiv.util.Primitive.{detdifference_eq, detintersection_eq}
import kiv.util.Typeerror
import AutomatonSpecUtils._

import scala.collection.mutable

/**
 * Generates the axioms, proof obligations and follow-up theorems of an automaton with a global
 * state gs shared by all threads and a local state ls and pc per thread (the sister of
 * TheoremGeneratorRefinement). gstatevars are the fields of the global state, lstatevars those of
 * the local state (the declared localvars, then parameters and allocated variables).
 */
class TheoremGeneratorEnv(gstatevars : List[Xov], localvars : List[Xov], lstatevars : List[Xov],
                          optrely : Option[(Expr, Op)], initpred : Expr, options : List[AutomatonOption],
                          subspecDecls : List[Anydeclaration],
                          actionType : Type, gstateType : Type, lstateType : Type, pcType : Type,
                          mkStateOp : Op, initOp : Op, stepOp : Op, lstepOp : Op,
                          ginvOp : Op, linvOp : Op, invOp : Op, preOp : Op,
                          gstepfOp : Op, lstepfOp : Op, pcstepfOp : Op,
                          threadid : Xov, tau : InstOp, a : Xov, gs : Xov, ls : Xov, pc : Xov,
                          gstateConstrSym : Symbol, lstateConstrSym : Symbol) {
  /**
   * The "0" copy of a variable denotes its value in the post-state, for example gs becomes gs0.
   */
  private def mkVar0 (v : Xov) = mkxov(Symbol(v.xovsym.name + "0"))
  val tid = threadid
  val gs0 = mkVar0(gs)
  val ls0 = mkVar0(ls)
  val lsf = mkxov(lstatefVarSym)
  val lsf0 = mkVar0(lsf)
  val pcf = mkxov(pcfVarSym)
  val pcf0 = mkVar0(pcf)

  /**
   * The conjunction of the global invariants, over the state variables. Set by mkGInvAxiom and
   * handed on to refinements, which instantiate it themselves.
   */
  var ref_ginvExpr : Expr = GlobalSig.true_op
  /**
   * For each label, the assertion at that label with the local invariants that list it, over the
   * state variables (tid stays free). Set by mkLInvAxiom and handed on to refinements.
   */
  val ref_linvMap : mutable.HashMap[String, Expr] = mutable.HashMap.empty[String, Expr]

  def mkpc(label : String) : Expr = makeop(Symbol(label), pcType).toInstOp

  /**
   * Replaces each free state-field variable with its selector applied to the given state term:
   * a global field x becomes .x(gsExpr), a local field .x(lsExpr). Global fields are checked
   * first. Variables in nosubst, and variables that are no field, stay free.
   */
  private def substSel(term : Expr, nosubst : List[Xov], gsExpr : Expr, lsExpr : Expr) : Expr = {
    val xovli = term.free.filterNot(nosubst.contains)
    val termli = xovli.map(xov => if(gstatevars contains xov) mkopap(makeop(mkSelSym(xov.xovsym), Type.mkfuntype(List(gstateType), xov.typ)), List(gsExpr))
    else if(lstatevars contains xov) mkopap(makeop(mkSelSym(xov.xovsym), Type.mkfuntype(List(lstateType), xov.typ)), List(lsExpr))
    else xov)
    term.subst(xovli, termli, true, false)
  }

  /**
   * Inv(gs, lsf, pcf) holds when the global invariant holds and every thread satisfies the local
   * invariant at its own local state and pc.
   */
  def mkInvAxiom : Theorem = {
    val prec = mkopap(invOp, List(gs, lsf, pcf))
    val succ = FormulaFct.mk_t_f_con(mkopap(ginvOp, List(gs)),
      mkall(List(tid), mkopap(linvOp, List(gs, mkap(lsf, List(tid)), mkap(pcf, List(tid))))))
    new Theorem("inv-def", mkseq(Nil, List(mkeq(prec, succ))), List("s", "ls"), "")
  }

  /**
   * GInv(gs) is the conjunction of the global invariants, with the global fields read from gs.
   */
  def mkGInvAxiom(globalinvariants : List[Expr]) : Theorem = {
    ref_ginvExpr = FormulaFct.mk_t_f_conjunction(globalinvariants)
    val prec = mkopap(ginvOp, List(gs))
    val succ = substSel(ref_ginvExpr, Nil, gs, ls)
    new Theorem("ginv-def", mkseq(Nil, List(mkeq(prec, succ))), List("s", "ls"), "")
  }

  /**
   * LInv(gs, ls, pc) holds when, at each label, the assertion of that label and the local
   * invariants listing it hold. The thread id tid becomes the id stored in ls.
   */
  def mkLInvAxiom(localinvariants : List[(List[String], Expr)], assertionByLabel : Map[String, Expr],
                  internalLabels : List[String]) : Theorem = {
    val labels = (internalLabels ::: assertionByLabel.keys.toList.sorted ::: localinvariants.flatMap(_._1)).distinct
    val elems = labels.map(label => {
      val invs = localinvariants.filter(_._1.contains(label)).map(_._2)
      val elem = FormulaFct.mk_t_f_conjunction(assertionByLabel.getOrElse(label, GlobalSig.true_op) :: invs)
      ref_linvMap.put(label, elem)
      (label, elem)
    })
    val prec = mkopap(linvOp, List(gs, ls, pc))
    val succ = FormulaFct.mk_t_f_conjunction(elems.filterNot(_._2 == GlobalSig.true_op).map({
      case (label, elem) => mkimp(mkeq(pc, mkpc(label)), substSel(elem, Nil, gs, ls))
    }))
    new Theorem("linv-def", mkseq(Nil, List(mkeq(prec, succ))), List("s", "ls"), "")
  }

  /**
   * Rely(gs, tid, gs0) is the rely condition with a global field x read from gs and its copy x0
   * from gs0. Without a rely condition there is no axiom.
   */
  def mkRelyAxiom : List[Theorem] = optrely.toList.map({ case (rely, relyOp) =>
    val gstatevars0 = gstatevars.map(x => mkcachedxov(Symbol(x.xovsym.name + "0"), x.typ, x.flexiblep))
    val rely0 = rely.subst(gstatevars0, gstatevars.map(x =>
      mkopap(makeop(mkSelSym(x.xovsym), Type.mkfuntype(List(gstateType), x.typ)), List(gs0))), true, false)
    val prec = mkopap(relyOp, List(gs, tid, gs0))
    val succ = substSel(rely0, List(tid), gs, ls)
    new Theorem("rely-def", mkseq(Nil, List(mkeq(prec, succ))), List("s", "ls"), "")
  })

  /**
   * The invariant holds initially and is kept by every step; both follow from the proof
   * obligations.
   */
  def mkFollowupTheorems() : List[Theorem] = {
    val state = mkopap(mkStateOp, List(gs, lsf, pcf))
    val state0 = mkopap(mkStateOp, List(gs0, lsf0, pcf0))
    val initThm = new Theorem("inv-init", mkseq(List(mkopap(initOp, List(state))), List(mkopap(invOp, List(gs, lsf, pcf)))), Nil, "")
    val stepThm = new Theorem("inv-step", mkseq(List(mkopap(invOp, List(gs, lsf, pcf)), mkopap(stepOp, List(state, a, state0))),
      List(mkopap(invOp, List(gs0, lsf0, pcf0)))), Nil, "")
    List(initThm, stepThm)
  }

  // ------------------------------------------------------------------------------------------
  // The steps of the threads and of the global operations, their axioms and proof obligations
  // ------------------------------------------------------------------------------------------

  /**
   * The right side of the definition of lstep (Lstep(gs, ls, pc, a, gs0, ls0, pc0) ↔ ...). Set by
   * generateDeclAxioms and handed on to refinements.
   */
  var ref_lstepExpr : Expr = GlobalSig.false_op

  val pc0 = mkVar0(pc)
  val tid0 = mkcachedxov(Symbol(tid.xovsym.name + "0"), tid.typ, tid.flexiblep)
  /** A thread state that is not the stepping thread's, in the proof obligations of stability. */
  private val ls1 = mkxov(Symbol(ls.xovsym.name + "1"))
  private val pc1 = mkxov(Symbol(pc.xovsym.name + "1"))
  private val fullState = gstatevars ::: localvars
  private val stateVars = gstatevars ::: lstatevars

  private def mkConstrAp(sym : Symbol, vars : List[Xov], ty : Type) : Expr =
    if (vars.isEmpty) makeop(sym, ty).toInstOp else mkopap(makeop(sym, Type.mkfuntype(vars.map(_.typ), ty)), vars)
  /** The global and the local state made of the present values of their fields. */
  private val gsOfVars = mkConstrAp(gstateConstrSym, gstatevars, gstateType)
  private val lsOfVars = mkConstrAp(lstateConstrSym, lstatevars, lstateType)
  /**
   * The binding of the fields to the states in the antecedent of an axiom: the programs of the
   * steps read and write the fields, gs and ls stay the states before the step.
   */
  private val gsBinding = mkeq(gs, gsOfVars)
  private val lsBinding = mkeq(ls, lsOfVars)
  private def tidOf(lsExpr : Expr) : Expr =
    mkopap(makeop(mkSelSym(tid.xovsym), Type.mkfuntype(List(lstateType), tid.typ)), List(lsExpr))
  private def copies0(vars : List[Xov]) : List[Xov] = vars.map(x => mkcachedxov(Symbol(x.xovsym.name + "0"), x.typ, x.flexiblep))
  private def guarded(test : Expr, prog : PExpr) : PExpr = if (test == GlobalSig.true_op) prog else If0(test, prog, Some(Abort))

  /**
   * A step of a thread from label to next with action (over the fields of the state before the
   * step): it runs frag, after which extra holds (an atomic step's outputs are those its action
   * names). Deterministic steps define pre, gstepf, lstepf and pcstepf; the others only lstep.
   */
  private case class LocalStep(label : String, next : String, action : Expr, frag : PExpr, extra : Expr, determ : Boolean)

  private def localStep(data : AxiomData) : Option[LocalStep] = data match {
    case AxiomDataProgStep(label, next, action, alpha, _) => Some(LocalStep(label, next, action, alpha, GlobalSig.true_op, alpha.determp))
    case AxiomDataProgStepReturn(label, next, action, _) => Some(LocalStep(label, next, action, Skip, GlobalSig.true_op, true))
    case AxiomDataProgStepInvoke(label, next, action, inputVars, inputVars0, preElem, _) =>
      val frag = if (inputVars.isEmpty) guarded(preElem, Skip)
                 else if (preElem == GlobalSig.true_op) ProgConstrs.mkparasg1(inputVars, inputVars0)
                 else Comp(ProgConstrs.mkparasg1(inputVars, inputVars0), guarded(preElem, Skip))
      Some(LocalStep(label, next, action, frag, GlobalSig.true_op, true))
    case AxiomDataAtomicStepSimple(label, next, action, inoutVars, alpha, preElem, _) =>
      Some(LocalStep(label, next, action, guarded(preElem, alpha), GlobalSig.true_op, alpha.determp))
    case AxiomDataAtomicStepDeterm(label, next, action, prog, preElem, outvars, _) =>
      Some(LocalStep(label, next, action, guarded(preElem, prog), Exprfuns.mk_t_f_con_equation(outvars, copies0(outvars)), true))
    case AxiomDataAtomicStepIndeterm(label, next, action, prog, precondition, outvars) =>
      Some(LocalStep(label, next, action, guarded(precondition, prog), Exprfuns.mk_t_f_con_equation(outvars, copies0(outvars)), false))
    case _ : AxiomDataGlobalStepSimple | _ : AxiomDataGlobalStep => None
  }

  /** The statements that a step runs after its own one, up to the next label. */
  private def untilLabel(prog : PExpr) : PExpr = prog match {
    case _ : Annotated | _ : ReturnProg => Skip
    case Comp(p1, p2) => if (progNextLabels(p1).nonEmpty || p1.annotatedp) untilLabel(p1) else Comp(p1, untilLabel(p2))
    case p => if (progNextLabels(p).isEmpty) p else Skip
  }

  /** What follows the statements that untilLabel takes. */
  private def afterLeading(prog : PExpr) : PExpr = prog match {
    case _ : Annotated => prog
    case Comp(p1, p2) => if (progNextLabels(p1).nonEmpty || p1.annotatedp) prog else afterLeading(p2)
    case p => if (progNextLabels(p).isEmpty) Skip else p
  }

  private def vdlAsg(vdl : List[Vdecl]) : Prog = Parasg1(vdl.map({
    case Vardecl(x, t) => Asg(x, t)
    case Rvardecl(x) => Rasg(x)
    case vd => throw Typeerror("Illegal declaration " + Prettyprint.xpp(vd) + " in an automaton program")
  }))

  /**
   * The steps of the body of a normal operation (its auxiliary calls inlined), in the order of
   * TheoremGeneratorRefinement.mkStepDataNormalProg: label is the label of the enclosing
   * annotation ("" if none), the head of next where control goes after alpha. A branch of a
   * nondeterministic choice may be taken or not: it runs "skip or abort".
   */
  private def normalSteps(alpha : PExpr, label : String, next : List[String], procdecl : Procdecl,
                          custom : Option[Expr]) : List[AxiomData] = {
    def act = custom.getOrElse(tau)
    def first(p : PExpr) = (progNextLabels(p) ::: next).head
    def step(to : String, frag : PExpr) = AxiomDataProgStep(label, to, act, frag, custom.isEmpty)
    def walk(p : PExpr, nxt : List[String]) = normalSteps(p, "", nxt, procdecl, None)
    alpha match {
      case Comp(ann : Annotated, prog2) if ann.optlabel.nonEmpty && ann.optProg.exists(_.isInstanceOf[Await]) =>
        val lbl = ann.optlabel.get
        val nextLabel = (progNextLabels(prog2) ::: next ::: List("")).head
        AxiomDataProgStep(lbl, nextLabel, ann.optaction.getOrElse(tau), If0(ann.optProg.get.simplebxp, untilLabel(prog2), Some(Abort)),
                          ann.optaction.isEmpty) :: walk(afterLeading(prog2), next)
      case Comp(p1, p2) => walk(p1, first(p2) :: next) ::: walk(p2, next)
      case Abort => if (label.nonEmpty) List(step(label, Skip)) else Nil
      case Atomic(_, bxp, prog) => if (label.nonEmpty) List(step(next.head, If0(bxp, prog, Some(Abort)))) else Nil
      case _ : Parasg1 | Skip | _ : Call | _ : Loop => if (label.nonEmpty) List(step(next.head, alpha)) else Nil
      case Let(vdl, prog) => (if (label.nonEmpty) List(step(first(prog), vdlAsg(vdl))) else Nil) ::: walk(prog, next)
      case Itllet(vdl, prog) => step(first(prog), Comp(vdlAsg(vdl), untilLabel(prog))) :: walk(afterLeading(prog), next)
      case If0(bxp, prog1, optprog2) =>
        val to2 = optprog2.map(first).getOrElse(next.head)
        (if (label.nonEmpty) List(step(first(prog1), If0(bxp, Skip, Some(Abort))), step(to2, If0(bxp, Abort, Some(Skip)))) else Nil) :::
          walk(prog1, next) ::: optprog2.toList.flatMap(walk(_, next))
      case Itlif0(bxp, prog1, optprog2) =>
        val prog2 = optprog2.getOrElse(Skip)
        List(step(first(prog1), If0(bxp, untilLabel(prog1), Some(Abort))), step(first(prog2), If0(bxp, Abort, Some(untilLabel(prog2))))) :::
          walk(afterLeading(prog1), next) ::: walk(afterLeading(prog2), next)
      case While(bxp, prog) =>
        (if (label.nonEmpty) List(step(first(prog), If0(bxp, Skip, Some(Abort))), step(next.head, If0(bxp, Abort, Some(Skip)))) else Nil) :::
          walk(prog, label :: next.tail)
      case Itlwhile(bxp, prog) =>
        List(step((progNextLabels(prog) ::: label :: next.tail).head, If0(bxp, untilLabel(prog), Some(Abort))), step(next.head, If0(bxp, Abort, Some(Skip)))) :::
          walk(afterLeading(prog), label :: next.tail)
      case Por(prog1, prog2) =>
        (if (label.nonEmpty) List(step(first(prog1), Por(Skip, Abort)), step(first(prog2), Por(Skip, Abort))) else Nil) :::
          walk(prog1, next) ::: walk(prog2, next)
      case Itlpor(prog1, prog2) =>
        List(step(first(prog1), Por(untilLabel(prog1), Abort)), step(first(prog2), Por(untilLabel(prog2), Abort))) :::
          walk(afterLeading(prog1), next) ::: walk(afterLeading(prog2), next)
      case ch : Choose =>
        (if (label.nonEmpty) List(step(first(ch.prog), Choose(ch.choosevl, ch.simplebxp, Skip, Abort)),
                                  step(first(ch.prog2), Choose(ch.choosevl, ch.simplebxp, Abort, Skip))) else Nil) :::
          walk(ch.prog, next) ::: walk(ch.prog2, next)
      case ch : Itlchoose =>
        List(step(first(ch.prog), Choose(ch.choosevl, ch.simplebxp, untilLabel(ch.prog), Abort)),
             step(first(ch.prog2), Choose(ch.choosevl, ch.simplebxp, Abort, untilLabel(ch.prog2)))) :::
          walk(afterLeading(ch.prog), next) ::: walk(afterLeading(ch.prog2), next)
      case Annotated(Some(lbl), optaction, _, Some(ReturnProg(Some(retlabel), _))) =>
        val action = optaction.getOrElse({
          val retOp = makeop(Symbol("ret" + procdecl.procsym.name), Type.mkfuntype(tid.typ :: procdecl.proc.proctype.moutparams, actionType))
          mkopap(retOp, tid :: procdecl.fpl.foutparams)
        })
        List(AxiomDataProgStepReturn(lbl, retlabel, action, GlobalSig.true_op))
      case Annotated(Some(lbl), optaction, _, Some(prog)) => normalSteps(prog, lbl, next, procdecl, optaction)
      case _ : ReturnProg => Nil
      case _ => throw Typeerror("Illegal program in an automaton operation: " + Prettyprint.xpp(alpha))
    }
  }

  /** The value parameters of an operation that are no state variables: the inputs of its action. */
  private def inputVars(decl : LabOpdecl) : List[Xov] = detdifference_eq(decl.declprocdecl.fpl.fvalueparams, fullState)

  /** The action of an atomic operation: its own (outputs renamed to their "0" copies) or call<name>(tid, inputs, outputs0). */
  private def atomicAction(decl : LabOpdecl) : Expr = {
    val outs = decl.declprocdecl.fpl.foutparams
    decl.optaction match {
      case Some(action) => action.subst(outs, copies0(outs), true, false)
      case None =>
        val args = tid :: inputVars(decl) ::: copies0(outs)
        mkopap(makeop(mkatomicActionOpSym(decl.declprocdecl.procsym), Type.mkfuntype(args.map(_.typ), actionType)), args)
    }
  }

  /** The action of a global operation: its own or global<name>(inputs, outputs0), a constant without both. */
  private def globalAction(decl : LabOpdecl) : Expr = {
    val outs = decl.declprocdecl.fpl.foutparams
    decl.optaction match {
      case Some(action) => action.subst(outs, copies0(outs), true, false)
      case None =>
        val args = inputVars(decl) ::: copies0(outs)
        if (args.isEmpty) makeop(mkglobalActionOpSym(decl.declprocdecl.procsym), actionType).toInstOp
        else mkopap(makeop(mkglobalActionOpSym(decl.declprocdecl.procsym), Type.mkfuntype(args.map(_.typ), actionType)), args)
    }
  }

  private def contractPre(decl : LabOpdecl) : Expr = decl.contract.map(_.pre).getOrElse(GlobalSig.true_op)

  /**
   * The axioms of the steps (pre, the step functions gstepf, lstepf and pcstepf, lstep, step and
   * init), the data of each step for the proof obligations, and the postconditions that must hold
   * at the labels of the returns. A normal operation first takes its invocation step from its
   * label to the first label of its body (the inputs set from its action), then the steps of its
   * body; an atomic operation is one step, a global operation a step of the whole state.
   */
  def generateDeclAxioms(decllist : List[LabOpdecl], auxdecllist : List[LabOpdecl], atomicdecllist : List[LabOpdecl],
                         globaldecllist : List[LabOpdecl], externalLabels : List[String])
  : (List[Theorem], List[StepData], Map[String, Expr]) = {
    val normalDecls = decllist.filter(d => (d.labdecltype ne AuxiliaryLabOperation) && (d.labdecltype ne GlobalLabOperation))
    val normalData = normalDecls.flatMap(decl => {
      val body = inlineAuxiliaryCalls(decl.declprocdecl.prog, "", decl.declprocdecl, auxdecllist, None, None)
      val ins = inputVars(decl)
      val ins0 = copies0(ins)
      val action = decl.optaction match {
        case Some(act) => act.subst(ins, ins0, true, false)
        case None => mkopap(makeop(Symbol("inv" + decl.declprocdecl.procsym.name), Type.mkfuntype(tid.typ :: ins.map(_.typ), actionType)), tid :: ins0)
      }
      val pre = contractPre(decl)
      AxiomDataProgStepInvoke(decl.optlabel.get, progNextLabels(body).head, action, ins, ins0, pre, decl.declproc) ::
        normalSteps(body, "", Nil, decl.declprocdecl, None).map({
          case r : AxiomDataProgStepReturn => r.copy(post = decl.contract.map(_.post).getOrElse(GlobalSig.true_op))
          case d => d
        })
    })
    val atomicData = atomicdecllist.map(decl => {
      val prog = atomicStepProgReturnToSkip(decl).declprocdecl.prog.asInstanceOf[Prog]
      (decl, if (decl.declproc.determp)
        AxiomDataAtomicStepDeterm(decl.optlabel.get, atomicStepReturnLabel(decl), atomicAction(decl), prog, contractPre(decl),
                                  decl.declprocdecl.fpl.foutparams, decl.declproc)
      else AxiomDataAtomicStepIndeterm(decl.optlabel.get, atomicStepReturnLabel(decl), atomicAction(decl), prog, contractPre(decl),
                                       decl.declprocdecl.fpl.foutparams))
    })
    val globalData = globaldecllist.map(decl =>
      (decl, AxiomDataGlobalStep(globalAction(decl), decl.declprocdecl.prog.asInstanceOf[Prog], contractPre(decl),
                                 decl.declprocdecl.fpl.fvalueparams ::: decl.declprocdecl.fpl.foutparams)))

    val steps = (normalData ::: atomicData.map(_._2)).flatMap(localStep)
    val (determSteps, indetermSteps) = steps.partition(_.determ)
    val specials = List(gs, ls, pc, a, gs0, ls0, pc0)
    // the variables of a step besides the fields and the states: its inputs, outputs and their copies
    def stepvars(fmas : List[Expr]) : List[Xov] = detdifference_eq(fmas.flatMap(_.free).distinct, stateVars ::: specials)
    def stepCase(st : LocalStep, post : Expr) : Expr = {
      val act = substSel(st.action, Nil, gs, ls)
      val body = FormulaFct.mk_t_f_conjunction(List(mkeq(pc, mkpc(st.label)), mkeq(a, act),
                                                    mkdia(st.frag, FormulaFct.mk_t_f_con(st.extra, post), Nil)))
      FormulaFct.mk_t_f_ex(stepvars(List(body)), body)
    }
    val binding = List(gsBinding, lsBinding)
    val preAp = mkopap(preOp, List(gs, ls, pc, a))
    def stepfs(pcExpr : Expr, act : Expr) = List(gstepfOp, lstepfOp, pcstepfOp).map(op => mkopap(op, List(gs, ls, pcExpr, act)))
    val preAx = new Theorem("pre-def", mkseq(binding, List(mkequiv(preAp,
      FormulaFct.mk_t_f_disjunction(determSteps.map(stepCase(_, GlobalSig.true_op)))))), Nil, "")
    val stepfAxs = determSteps.zipWithIndex.map({ case (st, i) =>
      val act = substSel(st.action, Nil, gs, ls)
      val results = stepfs(mkpc(st.label), act).zip(List(gsOfVars, lsOfVars, mkpc(st.next))).map({ case (f, v) => mkeq(f, v) })
      new Theorem("stepf-" + st.label + "-" + st.next + "-" + i,
                  mkseq(binding ::: List(mkdia(st.frag, st.extra, Nil)),
                        List(mkdia(st.frag, FormulaFct.mk_t_f_conjunction(st.extra :: results), Nil))), Nil, "")
    })
    val functional = FormulaFct.mk_t_f_conjunction(preAp :: stepfs(pc, a).zip(List(gs0, ls0, pc0)).map({ case (f, v) => mkeq(v, f) }))
    ref_lstepExpr = FormulaFct.mk_t_f_disjunction(functional :: indetermSteps.map(st =>
      stepCase(st, FormulaFct.mk_t_f_conjunction(List(mkeq(pc0, mkpc(st.next)), mkeq(gs0, gsOfVars), mkeq(ls0, lsOfVars))))))
    val lstepAx = new Theorem("lstep-def", mkseq(binding, List(mkequiv(mkopap(lstepOp, List(gs, ls, pc, a, gs0, ls0, pc0)), ref_lstepExpr))), Nil, "")

    val state = mkopap(mkStateOp, List(gs, lsf, pcf))
    val state0 = mkopap(mkStateOp, List(gs0, lsf0, pcf0))
    val threadStep = mkex(List(tid), FormulaFct.mk_t_f_con(
      mkopap(lstepOp, List(gs, mkap(lsf, List(tid)), mkap(pcf, List(tid)), a, gs0, mkap(lsf0, List(tid)), mkap(pcf0, List(tid)))),
      mkall(List(tid0), mkimp(mkneg(mkeq(tid0, tid)), FormulaFct.mk_t_f_con(mkeq(mkap(lsf0, List(tid0)), mkap(lsf, List(tid0))),
                                                                          mkeq(mkap(pcf0, List(tid0)), mkap(pcf, List(tid0))))))))
    val globalSteps = globalData.map({ case (decl, AxiomDataGlobalStep(action, prog, precondition, _)) =>
      val outs = decl.declprocdecl.fpl.foutparams
      val post = FormulaFct.mk_t_f_conjunction(Exprfuns.mk_t_f_con_equation(outs, copies0(outs)) ::
                                                 List(mkeq(gs0, gsOfVars), mkeq(lsf0, lsf), mkeq(pcf0, pcf)))
      val body = FormulaFct.mk_t_f_con(mkeq(a, substSel(action, List(lsf, pcf), gs, ls)), mkdia(guarded(precondition, prog), post, Nil))
      FormulaFct.mk_t_f_ex(detdifference_eq(body.free.distinct, gstatevars ::: List(gs, gs0, a, lsf, pcf, lsf0, pcf0)), body)
    })
    val stepAx = new Theorem("step-def", mkseq(List(gsBinding), List(mkequiv(mkopap(stepOp, List(state, a, state0)),
      FormulaFct.mk_t_f_disjunction(threadStep :: globalSteps)))), Nil, "")

    val lst = mkap(lsf, List(tid))
    val initpc = FormulaFct.mk_t_f_disjunction(externalLabels.map(l => mkeq(mkap(pcf, List(tid)), mkpc(l))))
    val owntid = if (lstatevars.contains(tid)) List(mkeq(tidOf(lst), tid)) else Nil
    val initAx = new Theorem("init-def", mkseq(Nil, List(mkequiv(mkopap(initOp, List(state)),
      mkall(List(tid), FormulaFct.mk_t_f_conjunction(owntid ::: List(substSel(initpred, Nil, gs, lst), initpc)))))), Nil, "")

    val stepData : List[StepData] = (normalData.flatMap(localStep).map(st =>
      StepDataNormal(st.label, st.next, detintersection_eq(st.frag.asgv, gstatevars).isEmpty)) :::
      atomicData.map({ case (decl, d) =>
        val pre = contractPre(decl)
        StepDataAtomic(decl.optlabel.get, atomicStepReturnLabel(decl), (gsExpr : Expr, lsExpr : Expr) => substSel(pre, Nil, gsExpr, lsExpr),
                       atomicStepProgReturnToSkip(decl).declprocdecl.prog.asInstanceOf[Prog], decl.declproc)
      }) :::
      globalData.map({ case (decl, AxiomDataGlobalStep(_, prog, precondition, _)) =>
        StepDataGlobal((gsExpr : Expr) => substSel(precondition, List(lsf, pcf), gsExpr, ls), prog, decl.declproc,
                       decl.declprocdecl.fpl.fvarparams.exists(_.xovsym == pcfVarSym))
      })).distinct
    val postMap = normalData.collect({ case AxiomDataProgStepReturn(label, _, _, post) if post != GlobalSig.true_op => (label, post) }).toMap
    (preAx :: stepfAxs ::: List(lstepAx, stepAx, initAx), stepData, postMap)
  }

  /**
   * The definedness of the expressions that the step at each label evaluates (the tests, the
   * assigned terms and the arguments of calls; all of the body of an atomic operation), where it
   * is not trivially true. Nothing with the option no_definedness.
   */
  def deltaByLabelDecls(decllist : List[LabOpdecl], atomicdecllist : List[LabOpdecl]) : Map[String, Expr] = {
    def exprs(p : PExpr, deep : Boolean) : List[PExpr] = p match {
      case e : Expr => List(e)
      case Parasg1(asgs) => asgs.flatMap({ case Asg(_, t) => List(t) case Casg(_, t) => List(t) case _ => Nil })
      case Call(_, apl) => apl.avalueparams
      case Await(b) => List(b)
      case Atomic(_, b, prog) => b :: exprs(prog, true)
      case Let(vdl, prog) => vdl.collect({ case Vardecl(_, t) => t }) ::: (if (deep) exprs(prog, deep) else Nil)
      case Itllet(vdl, prog) => vdl.collect({ case Vardecl(_, t) => t }) ::: exprs(untilLabel(prog), true)
      case If0(b, p1, p2) => b :: (if (deep) exprs(p1, deep) ::: p2.toList.flatMap(exprs(_, deep)) else Nil)
      case Itlif0(b, p1, p2) => b :: exprs(untilLabel(p1), true) ::: p2.toList.flatMap(q => exprs(untilLabel(q), true))
      case While(b, prog) => b :: (if (deep) exprs(prog, deep) else Nil)
      case Itlwhile(b, prog) => b :: exprs(untilLabel(prog), true)
      case ch : AnyChoose => if (deep) exprs(ch.prog, deep) ::: exprs(ch.prog2, deep) else Nil
      case Comp(p1, p2) => if (deep) exprs(p1, deep) ::: exprs(p2, deep) else Nil
      case _ : AnyPor => if (deep) exprs(p.prog1, deep) ::: exprs(p.prog2, deep) else Nil
      case _ => Nil
    }
    def delta(es : List[PExpr]) : Expr = FormulaFct.mk_t_f_conjunction(es.collect({ case e : Expr => e.delta }).distinct)
    def labelled(p : PExpr) : List[(String, Expr)] = p match {
      case Annotated(Some(label), _, _, Some(prog)) => (label, delta(exprs(prog, false))) :: labelled(prog)
      case Comp(p1, p2) => labelled(p1) ::: labelled(p2)
      case _ : AnyIf | _ : AnyPor => labelled(p.prog1) ::: labelled(p.prog2)
      case _ : AnyWhile | _ : AnyLet | _ : Loop => labelled(p.prog)
      case ch : AnyChoose => labelled(ch.prog) ::: labelled(ch.prog2)
      case _ => Nil
    }
    if (options.contains(NoDefinednessAutomatonOption)) Map.empty
    else {
      val (auxdecls, normaldecls) = decllist.partition(_.labdecltype eq AuxiliaryLabOperation)
      val normal = normaldecls.flatMap(decl =>
        labelled(inlineAuxiliaryCalls(decl.declprocdecl.prog, "", decl.declprocdecl, auxdecls, None, None)))
      val atomic = atomicdecllist.map(decl => (decl.optlabel.get, delta(exprs(decl.declprocdecl.prog, true))))
      (normal ::: atomic).filterNot(_._2 == GlobalSig.true_op).toMap
    }
  }

  /**
   * The proof obligations: the initial states satisfy the invariant; each step of a thread keeps
   * the global invariant and leads to a state satisfying the local invariant of its next label,
   * and keeps the local invariants of the other threads (or, with a rely condition, stays within
   * the rely of every other thread, which keeps their local invariants); each global step keeps
   * the invariant; the expressions of a step are defined and the postconditions of the
   * operations hold at their returns.
   */
  def generateProofObligations(labinvariants : List[(List[String], Expr)], assertionByLabel : Map[String, Expr],
                               stepDataList : List[StepData], internalLabels : List[String],
                               definednessByLabel : Map[String, Expr], postMap : Map[String, Expr]) : List[Theorem] = {
    val state = mkopap(mkStateOp, List(gs, lsf, pcf))
    val ginv = (g : Expr) => mkopap(ginvOp, List(g))
    val linv = (g : Expr, l : Expr, p : Expr) => mkopap(linvOp, List(g, l, p))
    val initPO = new Theorem("init-inv", mkseq(List(mkopap(initOp, List(state))), List(mkopap(invOp, List(gs, lsf, pcf)))), Nil, "")
    def atLabel(label : String) = List(ginv(gs), linv(gs, ls, mkpc(label)))
    val otherThread = List(linv(gs, ls1, pc1), mkneg(mkeq(tidOf(ls1), tidOf(ls))))
    val guarantee = optrely.map({ case (_, relyOp) =>
      mkall(List(tid0), mkimp(mkneg(mkeq(tid0, tidOf(ls))), mkopap(relyOp, List(gs, tid0, gs0)))) })
    def kept(name : String, pres : List[Expr], gsAfter : Expr, wrap : Expr => Expr, unchanged : Boolean) : List[Theorem] =
      if (unchanged) Nil
      else guarantee match {
        case Some(guar) => List(new Theorem("guar-" + name, mkseq(pres, List(wrap(guar.subst(List(gs0), List(gsAfter), true, false)))), Nil, ""))
        case None => List(new Theorem("other-" + name, mkseq(otherThread ::: pres, List(wrap(linv(gsAfter, ls1, pc1)))), Nil, ""))
      }
    val stepPOs = stepDataList.flatMap({
      case StepDataNormal(label, next, unchanged) =>
        val pres = atLabel(label) :+ mkopap(lstepOp, List(gs, ls, mkpc(label), a, gs0, ls0, mkpc(next)))
        new Theorem("step-" + label + "-" + next, mkseq(pres, List(FormulaFct.mk_t_f_con(ginv(gs0), linv(gs0, ls0, mkpc(next))))), Nil, "") ::
          kept(label + "-" + next, pres, gs0, (f : Expr) => f, unchanged)
      case StepDataAtomic(label, next, precondition, callProg, _) =>
        val pres = List(gsBinding, lsBinding) ::: atLabel(label) ::: List(precondition(gs, ls)).filterNot(_ == GlobalSig.true_op)
        val box = (f : Expr) => mkbox(callProg, f, Nil)
        new Theorem("step-" + label + "-" + next, mkseq(pres,
          List(box(FormulaFct.mk_t_f_con(ginv(gsOfVars), linv(gsOfVars, lsOfVars, mkpc(next)))))), Nil, "") ::
          kept(label + "-" + next, pres, gsOfVars, box, detintersection_eq(callProg.asgv, gstatevars).isEmpty)
      case StepDataGlobal(precondition, callProg, declproc, _) =>
        val pres = List(gsBinding, mkopap(invOp, List(gs, lsf, pcf)), precondition(gs)).filterNot(_ == GlobalSig.true_op)
        List(new Theorem("global-" + declproc.procsym.name.replace("#", ""), mkseq(pres,
          List(mkbox(callProg, mkopap(invOp, List(gsOfVars, lsf, pcf)), Nil))), Nil, ""))
      case StepDataGlobalSimple(precondition, gsUpdate, declproc, _, _) =>
        List(new Theorem("global-" + declproc.procsym.name.replace("#", ""), mkseq(List(mkopap(invOp, List(gs, lsf, pcf)), precondition(gs)),
          List(mkopap(invOp, List(gsUpdate, lsf, pcf)))), Nil, ""))
    })
    val stablePO = optrely.toList.map({ case (_, relyOp) =>
      new Theorem("rely-stable", mkseq(List(ginv(gs), linv(gs, ls, pc), mkopap(relyOp, List(gs, tidOf(ls), gs0)), ginv(gs0)),
                                       List(linv(gs0, ls, pc))), Nil, "")
    })
    val definedPOs = definednessByLabel.toList.sortBy(_._1).map({ case (label, delta) =>
      new Theorem("defined-" + label, mkseq(atLabel(label), List(substSel(delta, Nil, gs, ls))), Nil, "") })
    val postPOs = postMap.toList.sortBy(_._1).map({ case (label, post) =>
      new Theorem("post-" + label, mkseq(atLabel(label), List(substSel(post, Nil, gs, ls))), Nil, "") })
    initPO :: stepPOs ::: stablePO ::: definedPOs ::: postPOs
  }
}
