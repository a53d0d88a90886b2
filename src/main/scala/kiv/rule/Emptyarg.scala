/*
 * A single object serves as the empty rule argument, its own pattern form, and reports itself as
 * empty.
 */
package kiv.rule

import kiv.mvmatch.PatRulearg
import kiv.parser.PrePatRulearg
import kiv.printer.Prepenv

case object Emptyarg extends Rulearg with PatRulearg with PrePatRulearg
{def Emptyarg: this.type = this
 def toPatRulearg: PatRulearg = this
 override def emptyargp = true;
 /**
  * Preparing it for printing is handed to the environment's empty-argument case, with the
  * container and position passed unchanged.
  */
 override def prep(container : Any, pos : Int, pe:Prepenv) = pe.prep_emptyarg(container, pos, this)}
