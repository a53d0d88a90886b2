/*
 * Common shape of A and AC equations: a function plus argument lists per side.
 */
package kiv.congruence

import kiv.expr._

abstract class AOrACEq {
  def fct: Expr
  def lhs: List[Expr]
  def rhs: List[Expr]
}
