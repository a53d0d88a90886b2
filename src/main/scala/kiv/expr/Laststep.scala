/*
 * A singleton boolean-typed expression whose lastp flag is true, and which is printed through the
 * environment's prep_last.
 */
package kiv.expr

import kiv.mvmatch._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature._

case object Laststep extends Expr with PatExpr  { 
def Laststep: Expr = this
override def lastp = true
override def typ = GlobalSig.bool_type 
/**
 * The container and position are passed to prep_last unchanged, along with this object.
 */
override def prep(container: Any, pos: Int, pe: Prepenv):Prepobj = pe.prep_last(container, pos, this) }
