/*
 * Defines a boolean-typed pattern expression that pairs a PatVl with a PatExpr body, and hands its
 * printing to Prepenv.prep_patex.
 */
package kiv.mvmatch

import kiv.printer.Prepobj
import kiv.printer.Prepenv
import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatEx(override val patvl : kiv.mvmatch.PatVl, override val patfma : kiv.mvmatch.PatExpr) extends KivType with PatExpr {
/**
 * The type is always the global boolean type, whatever type the patfma body has.
 */
override def typ = GlobalSig.bool_type
override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_patex(container, pos, this)
override def patexp = true
}
