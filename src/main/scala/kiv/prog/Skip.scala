package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.mvmatch.PatProg
import kiv.expr.Type
import kiv.signature.GlobalSig

/**
 * The empty statement; one shared instance, so matching on Skip compares identity only.
 */
case object Skip extends Prog with PatProg {
  override def skipp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_skip(container, pos, this)
  def typ = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
