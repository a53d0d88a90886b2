/*
 * Pairs a name with an expression, adding mapping and morphism application from mixed-in traits.
 */
package kiv.expr 

import kiv.spec.ApplyMappingNamedExpr
import kiv.spec.ApplyMorphismNamedExpr

case class NamedExpr(name: String, expr: Expr)
  extends ApplyMappingNamedExpr with ApplyMorphismNamedExpr {}
