/*
 * Pattern node pairing a variable-list pattern with a program pattern, always typed boolean and
 * answering true to its own kind test.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.signature.GlobalSig
import kiv.util.KivType

case class PatVarprogexpr(override val patvl: PatVl, override val patprog: PatPExpr) extends KivType with PatExpr {
   override def typ: Type = GlobalSig.bool_type
   /**
    * Printing is handed to the Prepenv along with the container and position.
    */
   override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patvarprogexpr(container, pos, this)
   override def patvarprogexprp: Boolean = true
}
