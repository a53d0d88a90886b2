/*
 * Wraps parsed theorems and converts each, in list order, to a Theorem.
 */
package kiv.parser
import kiv.spec.Theorem

case class PreTheoremList(lemmasKeyword: StringAndLocation, pretheoremlist : List[PreTheorem]) {
  def toTheoremList : List[Theorem] = pretheoremlist map (_.toTheorem)
}
