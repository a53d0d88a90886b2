package kiv.parser
import kiv.spec.Theorem
import kiv.util.Primitive

/**
 * This class contains all parsed data for an enriched spec. The enrichment is represented separately
 * from the enriched spec.
 * @param speclist the specs selected by the enrich statement
 * @param speccomment a speccomment defined for the enriched spec
 * @param presignature the signature of the enriched spec
 * @param cgenlist the constructor generated types of the enriched spec
 * @param axiomlist the axioms of the enriched spec
 * @param theoremlist the theorems of the enriched spec
 * @param decls the declarations representing separately compiled code
 * @param labassertions lists of local assertions. The first covers the entire program, subsequent ones
 * are the deductive assertions actually declared inside the imperative code.
 * @param specKeywords the keyword tokens of the spec
 */
case class PreEnrichedSpec(speclist: List[SpecAndLocation],
                           speccomment: StringAndLocation,
                           presignature: PreSignature,
                           cgenlist:List[PreCgen],
                           axiomlist: List[PreSeqTheorem],
                           theoremlist: List[PreTheorem],
                           decls: List[PreAnydeclaration],
                           override val labassertions: List[PreLabAssertion],
                           override val specKeywords: List[StringAndLocation]) extends PreSpec
{
 /**
  * Specs reached through local assertions count as well as those named by the enrich statement.
  * Assertions without a spec add nothing.
  */
 override def specifications = speclist ++ labassertions.flatMap(x => x.specopt)
 override def toplevelTypeDefs = presignature.tycodeflist
 /**
  * Collects expressions from the signature, all axioms and theorems, declarations and assertions.
  * An expression used only in an axiom or assertion is still included.
  */
 override lazy val toplevelExprs = presignature.toplevelExprs ++ allPreTheorems.flatMap(_.getAllPreExprs) ++ decls.flatMap(_.getAllPreExprs) ++ labassertions.flatMap(x => x.getAllPreExprs)
 override lazy val toplevelDeclaredVariables = presignature.vardeflist.map(_.toPreXov)
 override def declarations: List[PreDeclaration] = decls
 override lazy val allPreTheorems: List[PreTheorem] = axiomlist ++ theoremlist
 /**
  * Only the axioms; allPreTheorems also holds the theorems.
  */
 override def axioms: List[PreTheorem] = axiomlist
 /**
  * Every type occurring in the collected expressions is merged into the signature's types. A type
  * never declared but used in a theorem therefore still appears here.
  */
 override lazy val toplevelTypes: List[PreType] = Primitive.detunion(presignature.toplevelTypes,toplevelExprs.flatMap(_.getAllPreTypes))
 override def toplevelOpdefs = presignature.toplevelOpdefs
 override lazy val specassertions = labassertions.flatMap(_.asserts)
 override lazy val specranges = labassertions.flatMap(_.labranges)
 override val optPresignature: Option[PreSignature] = Some(presignature)

 override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
  // The search covers this spec's own axioms and theorems, the extra theorems, and the specs
  // selected by the enrich statement.
  findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems, speclist.map(_.spec),baseContractNameLocOpt)

}
