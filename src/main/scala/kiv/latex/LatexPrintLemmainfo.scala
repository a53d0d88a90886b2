/*
 * Appends one lemma's LaTeX entry to a file that already holds a preamble: a bold name, the goal
 * at full page width, then an itemized list of proof state, comment, used lemmas and users. As a
 * mixin of Lemmainfo0, it reads the lemma's own fields.
 */
package kiv.latex

import kiv.gui.file
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint.lformat

trait LatexPrintLemmainfo {
  self: Lemmainfo0 =>

  /** Appends to filename the lemma: name, goal, comment, state of its proof, the lemmas it uses
   *  and those of all_lems that use it. */
  def latex_one_lemma[A, B](all_lems: List[Lemmainfo0], locks: A, is_spec: B, filename: String): Unit = {
    val head = lformat("{\\large\\bf ~A}", LatexSym.latex(lemmaname))
    val goal = lemmagoal.pp_latex_goal(false, LatexBasic.param_latex_text)
    val comment = if (lemmacomment == "") "" else lformat("~%\\item comment: ~A", LatexSym.latex(lemmacomment))
    val state =
      // A proof that is not strongly valid reads "invalid proof" even when provedp holds.
      if (!proofexistsp) (if (provedp || is_axiom) "axiom" else "no proof")
      else lformat("~A, ~A proof steps, ~A interactions",
                   if (!strongvalidp) "invalid proof" else if (provedp) "proved" else "partial proof",
                   proofsteps, useractions)
    // Users are searched in all_lems, so a lemma outside that list is never named.
    val used_by = all_lems.directly_usedby_lemmas(List(lemmaname))
    val used = if (!proofexistsp) ""
               else if (usedlemmas.isEmpty) lformat("~%\\item no used lemmas.")
               else lformat("~%\\item used lemmas: ~{~A~^, ~}", usedlemmas.map(LatexSym.latex))
    val usedby = if (used_by.isEmpty) "" else lformat("~%\\item used by: ~{~A~^, ~}", used_by.map(LatexSym.latex))
    // Each optional part begins with its own newline and \item, so an empty part leaves no item.
    file.write_til_ok(lformat("~A~2%\\medskip~2%~A~2%\\begin{itemize}~%\\item ~A~A~A~A~2%\\end{itemize}~2%\\medskip~2%",
                              head, goal, state, comment, used, usedby), filename)
  }
}
