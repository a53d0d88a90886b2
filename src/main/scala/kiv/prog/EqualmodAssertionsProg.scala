package kiv.prog

import kiv.expr.PExpr

/**
 * Equality of programs up to their annotations: assertions and labels (Annotated, Labeled3) are
 * left out, the rest must be equal.
 */
trait EqualmodAssertionsProg { this: Prog =>
  /**
   * The statements of the program without the annotations and labels around them: a composition
   * gives the statements of both parts, an annotation or label gives those of its body, if any.
   */
  def rm_leading_lab: List[Prog] = this match {
    case Comp(p1, p2) => EqualmodAssertions.rm_leading_labs_pexpr(List(p1, p2))
    case Annotated(_, _, _, optprog) => EqualmodAssertions.rm_leading_labs_pexpr(optprog.toList)
    case Labeled3(_, _, _, _, optprog) => EqualmodAssertions.rm_leading_labs_pexpr(optprog.toList)
    case _ => List(this)
  }

  def equal_mod_assertions(prog2: PExpr): Boolean = prog2 match {
    case p2: Prog =>
      val stms1 = rm_leading_lab
      val stms2 = p2.rm_leading_lab
      stms1.length == stms2.length && stms1.lazyZip(stms2).forall((s1, s2) => s1.equal_mod_assertions_stm(s2))
    case _ => false
  }

  /**
   * Two statements of the same kind whose subprograms are equal modulo assertions and whose other
   * parts are equal.
   */
  def equal_mod_assertions_stm(stm2: Prog): Boolean = {
    def eqma(p1: PExpr, p2: PExpr): Boolean = (p1, p2) match {
      case (a: Prog, b: Prog) => a.equal_mod_assertions(b)
      case _ => p1 == p2
    }
    if (getClass != stm2.getClass) false
    else this match {
      case _: BinaryProg => eqma(prog1, stm2.prog1) && eqma(prog2, stm2.prog2)
      case _: AnyIf => eqma(bxp, stm2.bxp) && eqma(prog1, stm2.prog1) && eqma(prog2, stm2.prog2)
      case _: AnyWhile => eqma(bxp, stm2.bxp) && eqma(prog, stm2.prog)
      case _: AnyLet => vdl == stm2.vdl && eqma(prog, stm2.prog)
      case _: AnyChoose => choosevl == stm2.choosevl && simplebxp == stm2.simplebxp && eqma(prog, stm2.prog) && eqma(prog2, stm2.prog2)
      case _: Forall => forallvl == stm2.forallvl && simplebxp == stm2.simplebxp && optrgfair == stm2.optrgfair && eqma(prog, stm2.prog)
      case _: UnaryProg => eqma(prog, stm2.prog)
      case _: Loop => cxp == stm2.cxp && eqma(prog, stm2.prog)
      case _: Atomic => movertype == stm2.movertype && simplebxp == stm2.simplebxp && eqma(prog, stm2.prog)
      case _: IntPar => lbl1 == stm2.lbl1 && lbl2 == stm2.lbl2 && fair == stm2.fair && precedence == stm2.precedence &&
        eqma(prog1, stm2.prog1) && eqma(prog2, stm2.prog2)
      case _: TryCatch => eqma(prog, stm2.prog) && handlers.length == stm2.handlers.length &&
        handlers.lazyZip(stm2.handlers).forall((h1, h2) => h1.equal_mod_assertions(h2))
      case _: MatchProg => matchVar == stm2.matchVar && matchCases.length == stm2.matchCases.length &&
        matchCases.lazyZip(stm2.matchCases).forall((mc1, mc2) => mc1.matchPat == mc2.matchPat && eqma(mc1.prog, mc2.prog))
      case _: ReturnAsg => optXov == stm2.optXov && eqma(body, stm2.body)
      case _ => this == stm2
    }
  }
}
