package kiv.rule

import kiv.expr.{Expr, PExpr, Xov}
import kiv.instantiation.Substlist

/** A term given to a rule. */
case class Termarg(override val theterm: Expr) extends Rulearg {
  override def termargp = true
}

/** A formula given to a rule. */
case class Fmaarg(override val thefma: Expr) extends Rulearg {
  override def fmaargp = true
}

/** A program given to a rule. */
case class Progarg(override val theprog: PExpr) extends Rulearg {
  override def progargp = true
}

/** Several formulas. */
case class Fmalistarg(override val thefmalist: List[Expr]) extends Rulearg {
  override def fmalistargp = true
}

/** Several variables. */
case class Varlistarg(override val thevarlist: List[Xov]) extends Rulearg {
  override def varlistargp = true
}

/** A substitution. */
case class Substlistarg(override val substlist: Substlist) extends Rulearg {
  override def substlistargp = true
}

/** The path of a proof lemma in the tree and the substitution it is used with. */
case class Prooflemmaarg(override val thetreepath: List[Int], override val substlist: Substlist) extends Rulearg {
  override def prooflemmaargp = true
}

/** The substitution and the integers of a variable-declaration induction. */
case class Vdinductionarg(override val substlist: Substlist, override val theints: List[Int]) extends Rulearg {
  override def vdinductionargp = true
}
