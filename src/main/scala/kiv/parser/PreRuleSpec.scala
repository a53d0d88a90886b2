/*
 * Adapts a parsed rule specification to PreSpec, taking types, expressions and variables from its
 * single presignature and reporting no declarations or axioms.
 */
package kiv.parser

case class PreRuleSpec(speccomment: StringAndLocation, speclist: List[SpecAndLocation], presignature : PreSignature, theoremlist : List[PreSeqTheorem]) extends PreSpec {
  override val optPresignature: Option[PreSignature] = Some(presignature)
  override def specifications = speclist
  override def toplevelTypeDefs = presignature.tycodeflist
  override lazy val toplevelExprs = presignature.toplevelExprs
  override lazy val toplevelDeclaredVariables = presignature.vardeflist.map(_.toPreXov)
  override def declarations: List[PreDeclaration] = List()
  override def allPreTheorems: List[PreTheorem] = theoremlist
  /**
   * Axioms stay empty, so every theorem reaches callers only through allPreTheorems, which returns
   * theoremlist.
   */
  override def axioms: List[PreTheorem] = List()
}
