/*
 * Parsed generator clause with locations, which can be converted to a Cgen.
 */
package kiv.parser

import kiv.expr.Type
import kiv.spec.{Cgen, Gen}
import kiv.util.KivType

case class PreCgen(genKeyword: StringAndLocation, genname: StringAndLocation,
           gen: Gen, pregensortlist: List[Type], pregenoplist: List[PreExpr],
           optcomment: StringAndLocation) extends KivType {
  /**
   * Drops the keyword, sort and operation lists; only the name, gen and comment text pass on.
   */
  def precgentocgen = new Cgen(genname.str, gen, optcomment.str)
}
