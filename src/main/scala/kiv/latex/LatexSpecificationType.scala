package kiv.latex

import kiv.expr.Type
import kiv.printer.Prettyprint

trait LatexSpecificationType {
  self: Type =>

  /** The type as LaTeX text, as it appears in a signature table. */
  def latex_basictype: String = LatexSym.latex(Prettyprint.xpp(self))
}
