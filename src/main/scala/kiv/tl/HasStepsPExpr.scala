package kiv.tl

import kiv.expr.PExpr
import kiv.prog.{AnyLet, AnyPor, Atomic, Await, Comp, Exprprog, If0, IntPar, Parasg1, Skip}
import kiv.tl.Boolbot.{truebot, unknownbot}

/**
 * Whether a program surely takes a step before it ends (truebot), surely ends without one
 * (falsebot), or neither is known (unknownbot).
 */
trait HasStepsPExpr {
  this: PExpr =>

  def prog_stepsp: Boolbot = this match {
    case Skip | _: Parasg1 | _: Await | _: Atomic => truebot
    case Exprprog(fma) => fma.fma_steps_antp
    case Comp(p1, p2) => p1.prog_stepsp.orbot(p2.prog_stepsp)
    case IntPar(_, p1, _, p2, _, _) => p1.prog_stepsp.orbot(p2.prog_stepsp)
    case If0(_, p1, Some(p2)) => p1.prog_stepsp.chsbot(p2.prog_stepsp)
    case p: AnyPor => p.prog1.prog_stepsp.chsbot(p.prog2.prog_stepsp)
    case p: AnyLet => p.prog.prog_stepsp
    case _ => unknownbot
  }
}
