package kiv.latex

import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.lformat

/** Whole LaTeX documents and tables written by the statistics. */
object LatexPrint {

  /** The preamble of a document; packages is appended to the package list (a leading comma
   *  separates it), extra stands after \begin{document}. */
  def latex_default_header_plus(packages: String, extra: String): String =
    lformat("\\documentclass[a4paper,10pt]{article}~%\\usepackage[utf8]{inputenc}~%" +
            "\\usepackage{amssymb~A}~%\\setlength{\\parindent}{0pt}~%\\begin{document}~%~A~2%",
            packages, extra)

  def latex_default_header: String = latex_default_header_plus("", "")

  def latex_default_trailor: String = lformat("~%\\end{document}~%")

  private def name_of(x: Any): String = x match {
    case s: String => s
    case _ => Prettyprint.xpp(x)
  }

  /** A table of named counts: header is its first row (with \\ and \hline), each count gets a
   *  row, with its share of the total if percentp; trailer stands after the table. */
  def latex_pp_counts[A](header: String, counts: List[(A, Int)], percentp: Boolean, trailer: String): String = {
    val total = counts.map(_._2).sum
    val rows = counts.map { case (x, n) =>
      val pct = if (total == 0) "0.0" else f"${100.0 * n / total}%.1f"
      if (percentp) lformat("~A & ~A & ~A \\% \\\\", LatexSym.latex(name_of(x)), n, pct)
      else lformat("~A & ~A \\\\", LatexSym.latex(name_of(x)), n)
    }
    lformat("\\begin{tabular}{l|r~A}~%~A~%~{~A~%~}\\hline~%total & ~A~A \\\\~%\\end{tabular}~%~A~%",
            if (percentp) "|r" else "", header, rows, total, if (percentp) " & 100 \\%" else "", trailer)
  }

  /** A long table with one row per lemma: name, proof steps, interactions, automation and
   *  induction, after the header row. */
  def latex_quints(header: String, quints: List[(String, Int, Int, String, String)]): String =
    lformat("\\begin{supertabular}{l|r|r|r|l}~%~A~%~{~A~%~}\\end{supertabular}~%", header,
            quints.map(q => lformat("~A & ~A & ~A & ~A & ~A \\\\", q._1, q._2, q._3, q._4, LatexSym.latex(q._5))))

  /** An index of the lemma names, in columns. */
  def latex_lemmaindex(names: List[String]): String =
    lformat("\\section*{Index}~%\\begin{multicols}{3}~%~{~A\\\\~%~}\\end{multicols}~%\\pagebreak~2%",
            names.sorted.map(LatexSym.latex))
}
