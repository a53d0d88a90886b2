package kiv.latex

import kiv.printer.Prettyprint.lformat
import kiv.proofreuse.Replayinfo

trait LatexReuseReplayinfo {
  self: Replayinfo =>

  /** What the reuse of a proof found at a goal: its kind, its message, the new and the old goal. */
  def latex_replayinfo: String =
    lformat("\\subsection*{~A}~2%~A~2%New goal:~2%~A~2%Old goal:~2%~A~2%",
            LatexSym.latex(replaytype.replace("~*", "").trim), LatexSym.latex(replaymessage.replace("~*", "").trim),
            LatexBasic.latex_obj(replaynewseq, LatexBasic.param_latex_text),
            LatexBasic.latex_obj(replayoldseq, LatexBasic.param_latex_text))
}
