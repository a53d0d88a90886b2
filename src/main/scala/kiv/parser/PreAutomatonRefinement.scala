/*
 * Bundles the parts of an automaton refinement specification and exposes them through the PreSpec
 * interface. Axioms and theorems merge into allPreTheorems, which feeds label tokens, collected
 * expressions and base-contract lookup. Types are then derived from the signature together with
 * every collected expression.
 */
package kiv.parser

import kiv.spec.Theorem
import kiv.util.Primitive._

case class PreAutomatonRefinement(exportspec : SpecAndLocation,
                                  importspec : SpecAndLocation,
                                  speclist : List[SpecAndLocation],
                                  speccomment : StringAndLocation,
                                  presignature : PreSignature,
                                  cgenlist : List[PreCgen],
                                  axiomlist : List[PreSeqTheorem],
                                  theoremlist : List[PreTheorem],
                                  abstraction : Option[PreExpr],
                                  localabstractions : List[PreLabExpr],
                                  actionmapping : List[(PreExpr, List[PreExpr])],
                                  override val specKeywords : List[StringAndLocation])
  extends PreSpec {

  /**
   * Axiom and theorem labels come first, then those of each label range of the local abstractions.
   */
  override def labelTokens : List[PreLabelToken] = {
    val theoremLabelTokens = allPreTheorems flatMap ( _.labelTokens)
    val localabsTokens = localabstractions flatMap (_.labranges flatMap (_.labelTokens))
    theoremLabelTokens ::: localabsTokens
  }

  override val optPresignature : Option[PreSignature]  = Some(presignature)
  /**
   * The export spec always comes first and the import spec second, ahead of speclist.
   */
  override def specifications : List[SpecAndLocation] = exportspec :: importspec :: speclist
  override def toplevelTypeDefs = presignature.tycodeflist
  /**
   * An absent abstraction adds nothing, and each action mapping contributes its key followed by
   * its list.
   */
  override lazy val toplevelExprs : List[PreExpr] = presignature.toplevelExprs ++
    (allPreTheorems flatMap(_.getAllPreExprs))++
      abstraction.toList ++
      (localabstractions map (_.preexpr)) ++
      (actionmapping flatMap { case (a,l) => a :: l})

  override lazy val toplevelDeclaredVariables : List[PreXov] = presignature.vardeflist map (_.toPreXov)

  /**
   * This specification kind has no declarations, so the list is always empty.
   */
  override def declarations: List[PreDeclaration] = List()
  /**
   * Axioms precede theorems in this order.
   */
  override lazy val allPreTheorems : List[PreTheorem] = axiomlist ++ theoremlist

  override def axioms : List[PreTheorem] = axiomlist

  /**
   * detunion merges the signature types with the types found in toplevelExprs.
   */
  override lazy val toplevelTypes : List[PreType] = detunion(presignature.toplevelTypes, toplevelExprs flatMap (_.getAllPreTypes))
  override def toplevelOpdefs = presignature.toplevelOpdefs

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt : Option[Location]): Theorem = {
    // The search only covers the specs in speclist, not exportspec or importspec.
    findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems, speclist.map { x => x.spec }, baseContractNameLocOpt)}

  override lazy val specranges : List[PreLabelRange] = localabstractions flatMap (_.labranges)
}
