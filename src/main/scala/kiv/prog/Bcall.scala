/*
 * Defines a procedure-call program node that holds a procedure, an actual parameter list and an
 * extra expression, and computes the call's result type from the procedure's signature.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.util._
import kiv.printer.Prettyprint._

case class Bcall(override val proc : Proc, override val apl : Apl, override val cxp : Expr) extends Prog {
  override def bcallp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_bcall(container, pos, this)
  def typ : Type = {
    // A result type without type variables is returned unchanged, so the actual parameters are
    // only inspected for polymorphic procedures.
    if (!proc.resulttype.vars_of_type.isEmpty) {
      val apltys = apl.allparams.map(par => par.typ)
      val procargtys = proc.allargumenttypes
      // instantiate the type variables of the result type from the actual argument types
      val optinst = Acmatch.match_typelist(procargtys, apltys)
      optinst match {
        // No match means the actual parameter types cannot instantiate the declared argument
        // types; this surfaces as a Typeerror.
        case None => throw Typeerror("Internal error: Call with illegal argument types " + xpp(proc.allargumenttypes) + " for procedure " + proc.procsym.name + ":" + xpp(proc.allargumenttypes))
        case Some(tysu) => proc.resulttype.typesubst(tysu)
    }
    } else proc.resulttype
  }
  def optreturntype : Option[Type] = None

  }
