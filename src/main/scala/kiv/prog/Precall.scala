package kiv.prog

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * A call of a procedure known only by its name, with parameters that precede those of the matching
 * call; precall_to_call replaces it by that call.
 */
case class Precall(override val procsym : Symbol, override val apl : Apl) extends Prog {
  override def precallp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_precall(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
