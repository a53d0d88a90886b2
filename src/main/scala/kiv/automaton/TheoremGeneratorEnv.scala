package kiv.automaton

import kiv.expr.{Expr, FormulaFct, InstOp, Op, Type, Xov}
import kiv.expr.ExprConstrs.{mkall, mkap, mkopap}
import kiv.expr.Exprfuns.{mkeq, mkimp}
import kiv.expr.OpXovConstrs.{makeop, mkcachedxov, mkxov}
import kiv.proof.TreeConstrs.mkseq
import kiv.prog.Anydeclaration
import kiv.signature.GlobalSig
import kiv.spec.Theorem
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
}
