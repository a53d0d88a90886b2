/*
 * Maps the expression of a named expression and keeps its name.
 */
package kiv.spec

import kiv.expr._

trait ApplyMorphismNamedExpr {
  self:NamedExpr =>
  def apply_morphism(morphism : Morphism) : NamedExpr = NamedExpr(self.name,self.expr apply_morphism morphism)
}
