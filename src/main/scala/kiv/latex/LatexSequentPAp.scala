/*
 * Gives kiv.expr.PAp stub LaTeX printers: latex_stm returns an empty string and pp_latex_stm
 * returns (0, "", "") for any arguments.
 */
package kiv.latex

trait LatexSequentPAp {
   self: kiv.expr.PAp =>

    def latex_stm(asmp : Boolean, begin_endp : Boolean) : String = ""

  def pp_latex_stm(asmp : Boolean, offset : Int, prefix : String,
                    fitp : Boolean, dont_indentp : Boolean, begin_endp : Boolean, text_width : Int) : (Int, String, String) = (0, "", "")

}
