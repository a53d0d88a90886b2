package kiv.latex

import kiv.lemmabase.Lemmagoal

trait LatexSequentLemmagoal {
  self: Lemmagoal =>

  /** The goal in LaTeX at the given line width; a sequent goal prints its sequent. */
  def pp_latex_goal(shortp: Boolean, text_width: Int): String =
    if (self.seqgoalp) LatexBasic.latex_obj(self.goalseq, text_width)
    else LatexBasic.latex_obj(self, text_width)
}
