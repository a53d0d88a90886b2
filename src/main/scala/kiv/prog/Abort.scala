/*
 * Singleton program that also serves as a pattern program; it answers true to abortp and has unit
 * type with no return type.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.mvmatch.PatProg
import kiv.expr.Type
import kiv.signature.GlobalSig

case object Abort extends Prog with PatProg {
  override def abortp = true
  def Abort : Prog = this
  /**
   * Printing is handed to the environment's abort-specific routine, passing this object along with
   * its container and position.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_abort(container, pos, this)
    def typ = GlobalSig.unit_type
    def optreturntype : Option[Type] = None
}
