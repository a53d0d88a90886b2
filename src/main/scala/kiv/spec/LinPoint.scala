/*
 * Bundles a label, test expression, nondeterministic parameter expressions and a read-only flag,
 * printed via prep_linpoint.
 */
package kiv.spec

import kiv.expr._
import kiv.util._
import kiv.printer.{Prepenv, Prepobj}

case class LinPoint(label: String, test: Expr, nondetparams: List[Expr],
                    readonly: Boolean) extends KivType {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_linpoint(container, pos, this)
}
