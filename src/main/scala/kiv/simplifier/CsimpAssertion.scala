/*
 * Represents a simplifier rule that holds one assertion expression, together with a label and a
 * procedure, and prints as that assertion followed by a semicolon.
 */
package kiv.simplifier

import kiv.expr.Expr
import kiv.lemmabase.Lemmagoal
import kiv.prog.Proc
import kiv.util.Typeerror

case class CsimpAssertion(label: String,
                          proc: Proc,
                          override val thecsimpassertion:Expr) extends Csimprule {
  override def csimpassertionp: Boolean = true
  /**
   * Conversion to a lemma goal always throws a Typeerror for assertion rules.
   */
  override def toLemmagoal: Lemmagoal = throw Typeerror("CsimpAssertion cannot be converted to Lemmagoal")
  override def hascsimpseqp: Boolean = false
  override lazy val pp_csimprule : String = {
     import kiv.printer.Prettyprint.xformat
     xformat("~A;", thecsimpassertion)
  }

}
