package kiv.rule

import kiv.expr.{ExceptionSpecification, Expr}

/** The parallel composition at a formula position with the abstractions of its two programs. */
case class RgParCompLemmaArg(override val thefmapos: Fmapos, left: RgProgramAbstraction, right: RgProgramAbstraction) extends Rulearg {
  override def rgparcomplemmaargp = true
}

/** A rely-guarantee abstraction of a program given by its formulas (no exceptions). */
case class RgProgramAbstractionExplicit(pre: Expr, rely: Expr, guar: Expr, inv: Expr, run: Expr, post: Expr) extends RgProgramAbstraction {
  val exceptions: List[ExceptionSpecification] = Nil
}
