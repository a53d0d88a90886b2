package kiv.spec

import kiv.prog.Assertion
import kiv.util.KivType

/**
 * Assertions of specification specname (instname: the instance they belong to, empty for the
 * specification itself) that hold at every label of the ranges in labelrangelist.
 */
case class LabelRangedAssertions0(specname: String, instname: String, labelrangelist: List[LabelRange],
                                  assertions: List[Assertion]) extends KivType {
  /** Some range of the assertions lies in the labels with prefix prefix. */
  def matchesPrefix(prefix: String): Boolean = labelrangelist.exists(_.matchesPrefix(prefix))
}
