/*
 * Declares, for mixing into kiv.expr.PExpr, the two abstract LaTeX statement printers that every
 * concrete expression class must define.
 */
package kiv.latex

// scalafmt: { maxColumn = 400 }
trait LatexSequentPExpr {
   self: kiv.expr.PExpr  =>
    def latex_stm(asmp : Boolean, begin_endp : Boolean) : String
    def pp_latex_stm(asmp : Boolean, offset : Int, prefix : String,
                    fitp : Boolean, dont_indentp : Boolean, begin_endp : Boolean, text_width : Int) : (Int, String, String)
}
