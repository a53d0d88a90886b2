package kiv.proof

import kiv.expr.Expr
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.util.{KivType, Typeerror}

/**
 * Extra information that a rule application records in the history of its node, beside the
 * rule argument: the concrete simplifier rules it used, or the formulas, terms or program it
 * introduced.
 */
sealed abstract class Proofextra extends KivType {
  def concretesimprulesp : Boolean = false
  def theconcretesimprules : List[Csimprule] = throw Typeerror(List(simpleClassName + ".theconcretesimprules undefined"))
}

case class Concretesimprules(override val theconcretesimprules : List[Csimprule]) extends Proofextra {
  override def concretesimprulesp = true
}

case class Extrafmas(theextrafmas : List[Expr]) extends Proofextra

case class Extraterms(theextraterms : List[Expr]) extends Proofextra

case class Extraprog(theextraprog : Prog) extends Proofextra
