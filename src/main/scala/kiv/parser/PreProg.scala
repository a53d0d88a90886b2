/*
 * Base of parsed programs; resprog stays null until it is assigned.
 */
package kiv.parser

import kiv.expr._

abstract class PreProg extends PrePExpr with PreProgExtractFct {
  var resprog : PExpr = _

  override def preprogp = true

  override def keywordTokens: List[StringAndLocation] = Nil
}
