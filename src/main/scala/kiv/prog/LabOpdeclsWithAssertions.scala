/*
 * Groups LabOpdecl entries with invariants, each an expression paired with a list of label ranges,
 * and prints through prep_labopdeclswithassertions.
 */
package kiv.prog

import kiv.printer.{Prepobj, Prepenv}

import kiv.expr.Expr
import kiv.spec.LabelRange
import kiv.util._

case class LabOpdeclsWithAssertions(labopdecllist: List[LabOpdecl], labinvariants: List[(List[LabelRange], Expr)])
    extends KivType {

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_labopdeclswithassertions(container, pos, this)

}
