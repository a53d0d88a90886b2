package kiv.smt

import kiv.expr._
import kiv.lemmabase._
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.proof.TreeConstrs._
import kiv.smt.SMTSolver.Features
import kiv.util._
import kiv.signature.GlobalSig._
import kiv.smt.ToolBox.create_smt_linfo
import kiv.expr.ExprConstrs._
import kiv.expr.OpXovConstrs.mkcachedop
import kiv.expr.FormulaPattern._

/**
 * Converts integer expressions according to the features of the SMTSolver backend.
 * Unsupported functions are replaced by supported ones, with defining axioms added.
 */
object IntConverter {

  def apply(spec: ExportSpec, solver: SMTSolver) : ExportSpec = {
    val noIntSpecification = !spec.dataTypes.flatMap(x => x.sortlist).contains(int_sort) &&
          !spec.uninterpretedSorts.contains(int_sort)
    if (noIntSpecification)
      return spec
    val hasLA = solver.features.contains(Features.LinearArithmetic)
    val hasNLA = solver.features.contains(Features.NonlinearArithmetic)
    val LAOps = if (hasLA) Set(int_succ_rop, int_pred_rop, int_unary_sub_rop, int_abs_rop, int_add_rop, int_sub_rop, int_less_rop, int_greater_rop, int_lesseq_rop, int_greatereq_rop) else Set()
    val NLAOps = if (hasNLA) Set(int_pmod_rop, int_pdiv_rop, int_mult_rop) else Set()
    val intOps = LAOps ++ NLAOps
    val (intAxioms, newIntOps) = intAxiomLinfos(spec.ops.intersect(intOps))
    val newOps = (spec.uninterpretedOps -- intOps) - int_succ_rop - int_pred_rop ++ newIntOps
    val convSpecbases0 = spec.allspecbases.mapBases(convertInt(_, hasLA, hasNLA))
    val newDatatypes = spec.dataTypes.filterNot(_.sortlist.contains(int_sort))
    val newUninterpretedSorts = spec.uninterpretedSorts - int_sort

    //add integer axioms
    val convSBase0 = convSpecbases0.head
    val convIBase0 = convSBase0.speclbbases.head
    val convBase0 = convIBase0.instlbbase
    val convBase = convBase0.copy(thelemmas = convBase0.thelemmas ::: intAxioms)
    val convIBase = convIBase0.copy(instlbbase = convBase)
    val convSBase = convSBase0.copy(speclbbases = convIBase :: convSBase0.speclbbases.tail)
    val convSpecbases = convSBase :: convSpecbases0.tail
    spec.copy(allspecbases = convSpecbases, uninterpretedSorts = newUninterpretedSorts,
      uninterpretedOps = newOps, dataTypes = newDatatypes)
  }

  def apply(goalState : GoalTransformationState, solver : SMTSolver) : GoalTransformationState = {
    val hasLA = solver.features.contains(Features.LinearArithmetic)
    val hasNLA = solver.features.contains(Features.NonlinearArithmetic)
    val newGoal = goalState.goal.mapFmas(convertInt(_, hasLA, hasNLA))
    val newAxioms = goalState.axioms.map(_.applySeqandSMTInfo(convertInt(_, hasLA, hasNLA)))
    goalState.copy(goal = newGoal, axioms = newAxioms)
  }

  private def convertInt(base:Lemmabase, hasLA:Boolean, hasNLA: Boolean): Lemmabase = {
    base.mapBase(_.applySeqandSMTInfo(convertInt(_, hasLA, hasNLA)))
  }

  // rewrites +1/-1 into plus/minus (with LA) and div/mod into divOp/modOp (with NLA)
  private def convertInt(e: Expr, hasLA:Boolean, hasNLA: Boolean): Expr = {
    if (e.isInstanceOf[Xov] || e.isInstanceOf[InstOp])
      return e
    else e match {
      case Int.PlusOne(i1) if hasLA =>
        Int.Plus(convertInt(i1, hasLA, hasNLA),
          mknumint(BigInt(1), int_type).toInstOp)
      case Int.MinusOne(i1) if hasLA =>
        Int.Minus(convertInt(i1, hasLA, hasNLA), mknumint(BigInt(1), int_type).toInstOp)
      case Int.Div(i, j) if hasNLA =>
        OpAp(divOp, List(convertInt(i, hasLA, hasNLA), convertInt(j, hasLA, hasNLA)))
      case Int.Mod(i, j) if hasNLA =>
        OpAp(modOp, List(convertInt(i, hasLA, hasNLA), convertInt(j, hasLA, hasNLA)))

      case ap @ Ap(fct, l) => ap.copy(convertInt(fct, hasLA, hasNLA), l.map(convertInt(_, hasLA, hasNLA)))
      case Numexpr(f) => Numexpr(convertInt(f, hasLA, hasNLA))
      case all @ All(v, f) => all.copy(v, convertInt(f, hasLA, hasNLA))
      case ex @ Ex(v, f) => ex.copy(v, convertInt(f, hasLA, hasNLA))
      case _ => throw new Brancherror()
    }
  }

  val divOp = mkcachedop('//, Type.mkfuntype(List(int_type, int_type), int_type), 11, None)
  val modOp = mkcachedop('%%, Type.mkfuntype(List(int_type, int_type), int_type), 11, None)

  private def intAxiomLinfos(intOps: Set[Op]): (List[Lemmainfo0], Set[Op]) = {
    val i = Xov('i, int_type, false)
    val j = Xov('j, int_type, false)
    val zero = mknumint(BigInt(0), int_type)

    var axioms = List[Lemmainfo0]()
    var newOps = Set[Op]()

    if (intOps.contains(int_abs_rop)) {
      val suc = Eq(Int.Abs(i), Ite(Int.GreaterEq(i, zero.toInstOp), i, Int.UnaryMinus(i)))
      val sequent = mkseq(List(), List(suc))
      axioms ::= create_smt_linfo("int abs-def", sequent)
      newOps += int_abs_rop
    }
    if (intOps.contains(int_pdiv_rop)) {
      val suc = Eq(OpAp(divOp, List(i, j)), Ite(Int.Less(i, zero.toInstOp), Int.UnaryMinus(Int.Div(Int.UnaryMinus(i), j)), Int.Div(i, j)))
      val sequent = mkseq(List(), List(suc))
      axioms ::= create_smt_linfo("int div-def", sequent)
      newOps += divOp
    }
    if (intOps.contains(int_pmod_rop)) {
      val suc = Eq(OpAp(modOp, List(i, j)), Ite(Int.Less(i, zero.toInstOp), Int.UnaryMinus(Int.Mod(Int.UnaryMinus(i), j)), Int.Mod(i, j)))
      val sequent = mkseq(List(), List(suc))
      axioms ::= create_smt_linfo("int mod-def", sequent)
      newOps += modOp
    }
    (axioms, newOps)
  }
}
