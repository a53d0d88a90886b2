/*
 * Represents a parsed specification that merges its own top-level parts with those of its nested
 * internal specs. Most list members put this spec's own entries first and the internal specs'
 * entries after them. The signature is the own signature folded together with every internal
 * signature. Several members derive their result from that merged signature, and the expression,
 * type and assertion lists are lazy, built on first access.
 */
package kiv.parser

import kiv.spec.{GendataSpec5, Theorem}
import kiv.util.Primitive._

case class PreComplexSpec(override val speccomment: StringAndLocation, extint: List[Boolean],
                          unionGenDataSpec: GendataSpec5,
                          externalPreSpecs: List[SpecAndLocation],
                          internalPreSpecs: List[PreSpec],
                          presignature: PreSignature,
                          cgenlist: List[PreCgen],
                          axiomlist: List[PreSeqTheorem],
                          theoremlist: List[PreTheorem],
                          decls: List[PreAnydeclaration],
                          toplevelLabassertions: List[PreLabAssertion],
                          toplevelSpecKeywords: List[StringAndLocation]) extends PreSpec {
  override def specifications: List[SpecAndLocation] =
    // External specs come first, then the specs the internal specs report, then specs attached to
    // label assertions, which include the internal ones.
    externalPreSpecs ::: internalPreSpecs.flatMap(_.specifications) ::: labassertions.flatMap(_.specopt)

  /**
   * Internal specs whose optPresignature is None contribute nothing; with none left, the merged
   * signature is just presignature.
   */
  private val internalPreSigs = internalPreSpecs.flatMap(_.optPresignature)
  // own signature merged with the signatures of all internal specs
  private val unionPreSignature = internalPreSigs.
    foldLeft(presignature)((presig0, presig1) => presig0.union(presig1))
  override val optPresignature: Option[PreSignature] = Some[PreSignature](unionPreSignature)

  override val labassertions: List[PreLabAssertion] = toplevelLabassertions ::: internalPreSpecs.flatMap(_.labassertions)
  override val specKeywords: List[StringAndLocation] = toplevelSpecKeywords ::: internalPreSpecs.flatMap(_.specKeywords)
  override def toplevelTypeDefs: List[PreSigTyCo] = unionPreSignature.tycodeflist
  /**
   * Expressions are gathered from the merged signature, every theorem (internal ones included),
   * declarations and label assertions.
   */
  override lazy val toplevelExprs: List[PreExpr] = unionPreSignature.toplevelExprs :::
    allPreTheorems.flatMap(_.getAllPreExprs) ::: decls.flatMap(_.getAllPreExprs) ::: labassertions.flatMap(_.getAllPreExprs)
  override lazy val toplevelDeclaredVariables: List[PreXov] = unionPreSignature.vardeflist.map(_.toPreXov)
  override def declarations: List[PreDeclaration] = decls ::: internalPreSpecs.flatMap(_.declarations)
  override lazy val allPreTheorems: List[PreTheorem] = axiomlist ::: theoremlist ::: internalPreSpecs.flatMap(_.allPreTheorems)
  override def axioms: List[PreTheorem] = axiomlist ::: internalPreSpecs.flatMap(_.axioms)
  /**
   * Adds the types occurring in all top-level expressions to those the merged signature declares.
   */
  override lazy val toplevelTypes: List[PreType] = detunion(unionPreSignature.toplevelTypes, toplevelExprs.flatMap(_.getAllPreTypes))
  override def toplevelOpdefs: List[PreSigOp] = unionPreSignature.toplevelOpdefs
  override lazy val specassertions: List[PreAssertion] = labassertions.flatMap(_.asserts)
  override lazy val specranges: List[PreLabelRange] = labassertions.flatMap(_.labranges)
  override def kivComments:List[StringAndLocation] = super.kivComments:::internalPreSpecs.flatMap(_.kivComments)

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String],
                                extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    // Searches all theorems, internal ones included, together with the specs listed by
    // specifications.
    findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems, specifications.map(_.spec), baseContractNameLocOpt)
}
