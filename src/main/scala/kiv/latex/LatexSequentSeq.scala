package kiv.latex

import kiv.printer.Prettyprint.lformat
import kiv.proof.Seq
import scala.collection.mutable.HashMap

trait LatexSequentSeq {
  self: Seq =>

  /** The sequent in LaTeX, at the short width if shortp. */
  def latex_seq(shortp: Boolean): String =
    LatexBasic.latex_obj(self, if (shortp) LatexBasic.param_latex_short_text else LatexBasic.param_latex_text)

  /** The sequent with the names (specification, instance, lemma) it has in specs_ht. */
  def latex_used_seq_ht[A](specs_ht: HashMap[Seq, (A, List[String])]): String = {
    val ps = latex_seq(true)
    specs_ht.get(self) match {
      case None => lformat("(unknown): ~A", ps)
      case Some((_, names)) =>
        val inst = if (names(1) == "") "" else LatexSym.latex(names(1)) + ","
        lformat("~A~A (~A): ~A", inst, LatexSym.latex(names(2)), LatexSym.latex(names.head), ps)
    }
  }
}
