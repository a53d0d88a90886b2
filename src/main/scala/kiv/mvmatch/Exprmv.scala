/*
 * Pattern expression metavariable built from a symbol and a type, used as a signature entry and
 * printed by the printer environment.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.Prepenv
import kiv.signature.MVentry
import kiv.util.KivType

case class Exprmv(exprmvsym: Symbol,override val typ : Type)
     extends KivType with PatExpr with MVentry with Product with Serializable {
/**
 * Uses the metavariable's own symbol as its signature entry symbol.
 */
def entrysym = exprmvsym
override def exprmvp = true
   override def prep(container: Any, pos: Int, pe: Prepenv) : kiv.printer.Prepobj = pe.prep_exprmv(container, pos, this)
}
