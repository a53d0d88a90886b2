package kiv.latex

import kiv.prog.Prog

trait LatexSequentProg {
  self: Prog =>

  /** The program as a LaTeX statement (a tabbing block if begin_endp). */
  def latex_stm(asmp: Boolean, begin_endp: Boolean): String = {
    val body = LatexBasic.latex_obj(self, LatexBasic.param_latex_text)
    if (begin_endp) "\\begin{tabbing}\n" + body + "\n\\end{tabbing}" else body
  }

  /** The program printed at text_width after prefix; gives the width of the prefix, the text
   *  and the text that follows it (none). */
  def pp_latex_stm(asmp: Boolean, offset: Int, prefix: String, fitp: Boolean, dont_indentp: Boolean,
                   begin_endp: Boolean, text_width: Int): (Int, String, String) =
    (offset + prefix.length, prefix + LatexBasic.latex_obj(self, math.max(10, text_width - offset)), "")
}
