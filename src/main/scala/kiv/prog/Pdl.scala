/*
 * Holds a list of procedure declarations with a private flag and optional expressions.
 */
package kiv.prog
import kiv.expr.Expr
import kiv.util._



case class Pdl(procdecllist1: List[Procdecl], private val functional_pdlp: Boolean, private val globvars_pdl: Option[List[Expr]]) extends KivType { }
