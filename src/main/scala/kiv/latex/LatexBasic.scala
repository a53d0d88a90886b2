package kiv.latex

import kiv.printer.Prettyprint

/** Basic layout of printed objects in LaTeX: line width of short texts and the verbatim-like
 *  rendering of the printer's lines. */
object LatexBasic {

  /** Line width (in characters) of objects printed into a short text, such as a lemma entry. */
  val param_latex_short_text: Int = 60

  /** Line width of objects printed into a full page. */
  val param_latex_text: Int = 90

  /** Prints obj with the pretty printer at the given width and turns each line into LaTeX in
   *  typewriter font, keeping the indentation. */
  def latex_obj(obj: Any, text_width: Int): String = {
    val old = Prettyprint.pp_line_length
    Prettyprint.pp_line_length = text_width
    val text = try Prettyprint.xpp(obj) finally Prettyprint.pp_line_length = old
    text.split("\n").toList.map(l => {
      val indent = l.takeWhile(_ == ' ').length
      (if (indent > 0) "\\hspace*{" + indent / 2.0 + "em}" else "") + LatexSym.latex(l.drop(indent))
    }).mkString("{\\tt ", "\\\\\n", "}")
  }
}
