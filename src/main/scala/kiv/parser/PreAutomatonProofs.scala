/*
 * Wraps one base specification and a list of pre-theorems as a PreSpec that declares nothing
 * itself, so only the theorems' expressions and their types are exposed.
 */
package kiv.parser

import kiv.signature._

case class PreAutomatonProofs(basespec: SpecAndLocation, override val allPreTheorems: List[PreTheorem]) extends PreSpec {
  override def specifications : List[SpecAndLocation] = List(basespec)
  override def toplevelTypeDefs : List[PreSigTyCo] = List()
  /**
   * Concatenates each theorem's expressions in list order; no theorems gives an empty list.
   */
  override def toplevelExprs : List[PreExpr] = allPreTheorems.flatMap(_.getAllPreExprs)
  override def toplevelDeclaredVariables : List[PreXov] = List()
  override def declarations : List[PreDeclaration] = List()
  override def axioms : List[PreTheorem] = List()
  /**
   * Derived from toplevelExprs, so both lists are rebuilt on every call.
   */
  override def toplevelTypes : List[PreType] = toplevelExprs.flatMap(_.getAllPreTypes)
  override def toplevelOpdefs : List[PreSigOp] = List()
  override def speccomment = StringAndLocation("", ZeroLocation)
  override val optPresignature : Option[PreSignature] = None
  def csignature = Csignature.empty_csignature
}
