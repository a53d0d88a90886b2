/*
 * Holds a renamed spec whose renamings are still unresolved, keeping the underlying Spec, a
 * comment and the renaming list. Every inherited PreSpec member here returns empty, so the
 * renamings are reachable only through list.
 */
package kiv.parser

import kiv.spec.Spec

/**
 * renamed spec, unresolved
 */

case class PreRenamedSpec (obj : Spec, speccomment : StringAndLocation, list : List[PreSymren]) extends PreSpec {
  override val optPresignature: Option[PreSignature] = None
  override def specifications: List[SpecAndLocation] = List()
  override def toplevelTypeDefs: List[PreSigTyCo] = List()
  override def toplevelExprs: List[PreExpr] = List()
  override def toplevelDeclaredVariables: List[PreXov] = List()
  override def declarations: List[PreDeclaration] = List()
  override def allPreTheorems: List[PreTheorem] = List()
  override def axioms: List[PreTheorem] = List()
}
