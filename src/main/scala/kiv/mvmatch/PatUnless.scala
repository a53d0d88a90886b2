/*
 * Pattern node holding two pattern expressions, with patunlessp true and printing handed to the
 * environment's prep_patunless.
 */
package kiv.mvmatch

import kiv.util.KivType

case class PatUnless(override val patfma1: PatExpr,override val patfma2: PatExpr) extends KivType with PatExpr {
override def prep(container: Any,pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_patunless(container,pos,this)

override def patunlessp: Boolean = true

/**
 * Always the global boolean type, whatever types the two operands have.
 */
override def typ: kiv.expr.Type = kiv.signature.GlobalSig.bool_type

} /* PatUnless */
