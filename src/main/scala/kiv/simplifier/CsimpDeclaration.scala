/*
 * Represents a simplifier rule that pairs a precondition with a procedure declaration, becomes a
 * Declarationgoal when converted, and prints both parts.
 */
package kiv.simplifier

import kiv.expr.Expr
import kiv.lemmabase.{Declarationgoal, Lemmagoal}
import kiv.prog.Procdecl

case class CsimpDeclaration(override val thecsimppre: Expr,
                            override val thecsimpdecl: Procdecl) extends Csimprule {
  override def csimpdeclp: Boolean = true
  override def toLemmagoal: Lemmagoal = Declarationgoal(thecsimppre, thecsimpdecl)
  override def hascsimpseqp: Boolean = false
  override lazy val pp_csimprule : String = {
     import kiv.printer.Prettyprint.xformat
     // A true precondition is left out, so only the decl line is printed; otherwise the pre and
     // decl parts appear on separate lines.
     if (thecsimppre.truep)
        xformat("decl: ~A;", thecsimpdecl)
     else xformat("pre: ~A;~%decl: ~A;", thecsimppre, thecsimpdecl)
  }
}
