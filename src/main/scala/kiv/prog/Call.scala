/*
 * Defines a plain procedure-call program node over a procedure and its actual parameter list, and
 * derives its result type by instantiating the procedure's declared result type.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.util._
import kiv.printer.Prettyprint._

case class Call(override val proc : Proc, override val apl : Apl) extends Prog {
  override def callp = true
  /**
   * Printing preparation is delegated to the environment's call-specific handler.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_call(container, pos, this)
  def typ : Type = {
    // Matching happens only when the declared result type contains type variables; otherwise it is
    // used as is.
    if (!proc.resulttype.vars_of_type.isEmpty) {
      val apltys = apl.allparams.map(par => par.typ)
      val procargtys = proc.allargumenttypes
      // instantiate the type variables of the result type from the actual argument types
      val optinst = Acmatch.match_typelist(procargtys, apltys)
      optinst match {
        case None => throw Typeerror("Internal error: Call with illegal argument types " + xpp(proc.allargumenttypes) + " for procedure " + proc.procsym.name + ":" + xpp(proc.allargumenttypes))
        case Some(tysu) => proc.resulttype.typesubst(tysu)
    }
    } else proc.resulttype
  }
  /**
   * No return type is recorded separately for this node.
   */
  def optreturntype : Option[Type] = None
}
