/*
 * Variable-declaration patterns in two shapes: one pairing a pattern variable with a pattern term,
 * and one holding only the variable. The base class answers false to both kind tests and throws
 * Typeerror from both accessors, and each case class overrides the accessors it holds.
 */
package kiv.mvmatch

import kiv.command._
import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.signature.CurrentsigPatVdecl
import kiv.util.KivType
import kiv.util.Typeerror

sealed abstract class PatVdecl() extends KivType with CurrentsigPatVdecl with PatternsPatVdecl with PatMatchingPatVdecl with ApplyPatMatchPatVdecl with CompApplyPatMatchPatVdecl with CompPatMatchingPatVdecl {
   def patrvardeclp = false
   def patvardeclp = false
   def patterm : PatPExpr = throw Typeerror(List(simpleClassName + ".patterm undefined"))
   /**
    * Both case classes override patvar, so this does not throw for them.
    */
   def is_tl_patvdecl  = patvar.flexiblep
   def patvar : PatExpr = throw Typeerror(List(simpleClassName + ".patvar undefined"))
}

case class PatVardecl(override val patvar : PatExpr,
                      override val patterm : PatPExpr) extends PatVdecl {
   /**
    * Printing dispatches to the Prepenv method for this declaration kind.
    */
   override def prep(container :Any, pos : Int, pe : Prepenv) : Prepobj =
                                                      pe.prep_patvardecl(container, pos, this)
   override def patvardeclp = true
}

case class PatRvardecl(override val patvar : PatExpr) extends PatVdecl {
   override def prep(container :Any, pos : Int, pe : Prepenv) : Prepobj =
                                                      pe.prep_patrvardecl(container, pos, this)
   override def patrvardeclp = true
}
