package kiv.spec

import kiv.expr.{Lambda, Xov}
import kiv.util.Primitive.smapcar

trait ApplyMorphismLambda {
  this: Lambda =>

  /** The lambda with its variables and its body renamed. */
  def apply_morphism_lambda(morphism: Morphism): Lambda = {
    val renvl = smapcar((x: Xov) => x.ap_morphism_xov(morphism), vl)
    val renbody = lambdaexpr.ap_morphism(morphism)
    if ((renvl eq vl) && (renbody eq lambdaexpr)) this else Lambda(renvl, renbody)
  }
}
