/*
 * Renders a procedure type as LaTeX: value, var and out parameter types joined by $\times$, then
 * an arrow and the result type unless it is the unit type. The tab variant starts with an
 * ampersand to fill table columns.
 */
package kiv.latex

import kiv.prog.ProcType
import kiv.printer.Prettyprint.lformat

trait LatexSpecificationProcType {
  self: ProcType =>

  // scalafmt: { maxColumn = 400 }
  def latex_procdef_proctype_tab : String = {
    // The ~{ ~^ ~} directive puts the separator only between elements, so no value parameters give
    // an empty string.
    val lvals = lformat("~{~A~^ $\\times$ ~}", mvalueparams.map(_.latex_basictype))
    val var_ps = mvarparams.map(_.latex_basictype)
    val lvars = if (var_ps.isEmpty) "" else lformat(": ~{~A~^ $\\times$ ~}", var_ps)
    val out_ps = moutparams.map(_.latex_basictype)
    val louts = if (out_ps.isEmpty) "" else lformat(": ~{~A~^ $\\times$ ~}", out_ps)
    val lres = if (resulttype == kiv.signature.GlobalSig.unit_type) "" else " -> " + resulttype.latex_basictype
    lformat("& ~A & ~A", lvals, lvars + louts + lres)
  }

  // scalafmt: { maxColumn = 400 }
  def latex_procdef_proctype : String = {
    // Unlike the tab variant, this one puts no space before $\times$ in the value list and no
    // colon before the var list.
    val lvals = lformat("~{~A~^$\\times$ ~}", mvalueparams.map(_.latex_basictype))
    val var_ps = mvarparams.map(_.latex_basictype)
    val lvars = if (var_ps.isEmpty) "" else lformat("~{~A~^ $\\times$ ~}", var_ps)
    val out_ps = moutparams.map(_.latex_basictype)
    val louts = if (out_ps.isEmpty) "" else lformat(" : ~{~A~^ $\\times$ ~}", out_ps)
    val lres = if (resulttype == kiv.signature.GlobalSig.unit_type) "" else " -> " + resulttype.latex_basictype
    lformat("~A : ~A~A~A", lvals, lvars, louts, lres)
  }
}
