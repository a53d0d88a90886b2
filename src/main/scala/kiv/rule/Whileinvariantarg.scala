package kiv.rule

import kiv.expr.{ExceptionSpecification, Expr}

/** The invariant of a loop, the loop's position, an optional bound and exception specifications. */
case class Whileinvariantarg(override val thefma: Expr,
                             override val thefmapos: Fmapos,
                             override val whileboundopt: Option[Expr],
                             override val whileexceptionspecs: List[ExceptionSpecification]) extends Rulearg {
  override def whileinvariantargp = true
}

/** As Whileinvariantarg, with a formula assumed to be invariant. */
case class Whileinvariantextarg(override val thefma: Expr,
                                override val thefmapos: Fmapos,
                                override val whileboundopt: Option[Expr],
                                override val whileexceptionspecs: List[ExceptionSpecification],
                                override val theassumefma: Expr) extends Rulearg {
  override def whileinvariantextargp = true
}
