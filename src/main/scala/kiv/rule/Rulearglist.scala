/*
 * Nests a list of rule arguments inside one Rulearg, so an argument list can itself contain
 * argument lists.
 */
package kiv.rule

import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Rulearglist(override val therulearglist : List[Rulearg]) extends Rulearg {
  override def rulearglistp = true;
  override def prep(container : Any,pos : Int,pe : Prepenv) : Prepobj = pe.prep_rulearglistarg(container,pos,this); 
}
