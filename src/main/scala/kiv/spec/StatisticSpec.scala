package kiv.spec

import kiv.expr.PExpr
import kiv.printer.Prettyprint.xpp
import kiv.project.{Specname, Unitname}
import kiv.prog.ProgFct
import kiv.util.MoreStringFct

trait StatisticSpec {
  this: Spec =>

  /**
   * The programs of the specification itself (in its axioms and the bodies of its declarations):
   * the unit, their number and the number of lines of their printed form.
   */
  def count_spec_progs(specname: String): (Unitname, Int, Int) = {
    val progs: List[PExpr] = ProgFct.get_real_progs_of_seqs(top_axioms) ::: top_decls.map(_.declprocdecl.prog)
    (Specname(specname), progs.length, MoreStringFct.number_of_lines(xpp(progs, 0)))
  }
}
