/*
 * Wraps the pattern keyword and parsed patterns, converting each in order.
 */
package kiv.parser

import kiv.heuristic._

case class PrePatternList(patternsKeyWord: StringAndLocation,
                          prepatternlist: List[PrePattern])
{

  def toPatternList : List[Pattern] = prepatternlist map { _.toPattern }

}
