/*
 * Wraps a list of integers as a rule argument that serves unchanged as its own pattern argument.
 */
package kiv.rule

import kiv.mvmatch.{PatRulearg}
import kiv.parser.PrePatRulearg
import kiv.printer.{Prepenv, Prepobj}

case class Intsarg(override val theints : List[Int]) extends Rulearg with PatRulearg  with PrePatRulearg {
  /**
   * Already a pattern argument, so returns itself.
   */
  def toPatRulearg = this
  override def intsargp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_intsarg(container, pos, this)
}
