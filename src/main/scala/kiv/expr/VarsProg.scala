package kiv.expr

import kiv.prog._
import kiv.util.Primitive._
import kiv.util.Destrfuns._

/**
 * The variables of a program, as VarsExpr gives them for expressions: vrs adds the variables that
 * are not yet in the accumulator in front of it. Variables bound by choose, forall and let count
 * only where they also occur outside their scope.
 */
trait VarsProg {
  self: Prog =>

  /** the variables of the body without the ones that it binds, added to vars */
  private def bound_vrs(bound : List[Xov], body : List[Xov] => List[Xov], vars : List[Xov]) : List[Xov] =
    det_nrunion_eq(destrdifference_eq(body(Nil), bound), vars)

  def vrs(vars : List[Xov]) : List[Xov] = self match {
    case p : Parasg1 => p.vrs_parasg1(vars)
    case bp : BinaryProg => bp.prog2.vrs(bp.prog1.vrs(vars))
    case ai : AnyIf =>
      val v1 = ai.prog1.vrs(ai.bxp.vrs(vars))
      if (ai.optprog2.isEmpty) v1 else ai.optprog2.get.vrs(v1)
    case tc : TryCatch => adjoinmap((h : ExceptionHandler, vl : List[Xov]) => h.prog.vrs(vl), tc.handlers, tc.prog.vrs(vars))
    case mp : MatchProg => adjoinmap((mc : MatchCase, vl : List[Xov]) => mc.vrs(vl), mp.matchCases, adjoin_eq(mp.matchVar, vars))
    case aw : AnyWhile => aw.prog.vrs(aw.bxp.vrs(vars))
    case lp : Loop => lp.prog.vrs(lp.cxp.vrs(vars))
    case c : Call => c.apl.vrs(vars)
    case bc : Bcall => bc.apl.vrs(bc.cxp.vrs(vars))
    case pc : Precall => pc.apl.vrs(vars)
    case let : AnyLet =>
      val declared = adjoinmap((v : Vdecl, acc : List[Xov]) => v.vrs_vdeclvar(acc), let.vdl, Nil)
      val terms = adjoinmap((v : Vdecl, acc : List[Xov]) => v.vrs_vdeclterm(acc), let.vdl, vars)
      bound_vrs(declared, let.prog.vrs, terms)
    case choose : AnyChoose =>
      val inner = bound_vrs(choose.choosevl, vl => choose.prog.vrs(choose.simplebxp.vrs(vl)), vars)
      choose.prog2.vrs(inner)
    case fa : Forall => bound_vrs(fa.forallvl, vl => fa.prog.vrs(fa.simplebxp.vrs(vl)), vars)
    case ip : IntPar => ip.prog2.vrs(ip.lbl2.vrs(ip.prog1.vrs(ip.lbl1.vrs(vars))))
    case aw : Await => aw.simplebxp.vrs(vars)
    case at : Atomic => at.prog.vrs(at.simplebxp.vrs(vars))
    case ep : Exprprog => ep.fma.vrs(vars)
    case rp : ReturnProg => if (rp.returnexpr.nonEmpty) rp.returnexpr.get.vrs(vars) else vars
    case ra : ReturnAsg =>
      val bvars = ra.body.vrs(vars)
      if (ra.optXov.isDefined) adjoin_eq(ra.optXov.get, bvars) else bvars
    case an : Annotated => if (an.optProg.isDefined) an.optProg.get.vrs(vars) else vars
    case lb : Labeled3 => if (lb.optProg.isDefined) lb.optProg.get.vrs(vars) else vars
    case up : UnaryProg => up.prog.vrs(vars)
    // Skip, Abort, Pblocked and throws have no variables.
    case _ => vars
  }

  /** the variables of the assignments of a parallel assignment */
  def vrs_parasg1(vars : List[Xov]) : List[Xov] =
    assignlist1.foldLeft(vars)((acc, asg) => asg.vrs(acc))
}
