/*
 * Wraps a concrete expression as a pattern expression, reporting that expression's own type.
 */
package kiv.mvmatch

import kiv.expr.Expr
import kiv.printer.{Prepenv, Prepobj}

case class PatCE(expr : Expr) extends PatExpr {override def patconcreteexprp = true
   /**
    * Printing is handed back to the environment's prep_patce handler.
    */
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_patce(container, pos, this)
   override def typ = expr.typ}
