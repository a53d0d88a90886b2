/*
 * Pairs a lock type and an assertion with a label range so they can be printed.
 */
package kiv.dataasm.assertions

import kiv.expr.Expr
import kiv.spec.LabelRange

class LabelRangedAssertion(val typ: LockTyp.Value, val assertion: Expr, val labelRange: LabelRange) {
  def printAssertion() {
    // Equal labels print as establish; otherwise the labels are joined by an arrow and the line
    // prints as assert.
    if (labelRange.fromlabel == labelRange.tolabel) println(labelRange.fromlabel + ": establish " + assertion + ";")
    else println(labelRange.fromlabel + " \u2192 " + labelRange.tolabel + ": assert " + assertion + ";")
  }
}
