package kiv.rule

import kiv.printer.{Prepenv, Prepobj}

//todo: was ist, wenn die rulearg keine fma ist?
case class Annotationrulearg(override val rulename: String, override val therulearg: Rulearg, override val thefmapos: Fmapos) extends Rulearg {
  override def annotationruleargp = true
  /**
   * The wrapped therulearg is not prepared here; Prepenv receives the whole wrapper.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_annotationrulearg(container, pos, this)
}
