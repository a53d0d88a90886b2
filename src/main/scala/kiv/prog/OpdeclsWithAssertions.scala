/*
 * Bundles Opdeclaration0 entries with label-ranged assertions and prints through
 * prep_opdeclswithassertions.
 */
package kiv.prog

import kiv.printer.{Prepobj, Prepenv}

import kiv.spec.LabelRangedAssertions0
import kiv.util._

case class OpdeclsWithAssertions(opdeclarationlist: List[Opdeclaration0], labassertions: List[LabelRangedAssertions0])
    extends KivType {

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_opdeclswithassertions(container, pos, this)

}
