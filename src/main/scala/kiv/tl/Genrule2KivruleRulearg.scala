/*
 * Tests for a two-element argument list whose first element is an integer list.
 */
package kiv.tl

import kiv.rule._

trait Genrule2KivruleRulearg {
  this: Rulearg =>
  def tlruleargp: Boolean = rulearglistp && 2 == therulearglist.length && therulearglist.head.intsargp
}
