/*
 * Pairs two expressions, tlseq_env and tlseq_expr, as one immutable case class value.
 */
package kiv.tl

import kiv.util._
import kiv.expr._

case class Tlseq(tlseq_env: Expr, tlseq_expr: Expr) extends KivType
{
}
