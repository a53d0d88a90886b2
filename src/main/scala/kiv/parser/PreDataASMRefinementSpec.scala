/*
 * Holds a parsed data ASM refinement specification and answers the PreSpec queries from its parts.
 * Specifications, expressions and types are gathered from the signature, the abstraction pair, the
 * optional internal equivalence and recovery restriction, the theorems and the labelled
 * assertions. Declarations and axioms are always empty.
 */
package kiv.parser

import kiv.expr.Expr
import kiv.spec.ProcOrProgMapping
import kiv.spec.Theorem

case class PreDataASMRefinementSpec(
    exportspec: SpecAndLocation,
    importspec: SpecAndLocation,
    usedspeclist: List[SpecAndLocation],
    comment: StringAndLocation,
    presignature: PreSignature,
    procmappings: List[ProcOrProgMapping],
    abs: (Expr, PreExpr),
    internalequivalence: Option[(Expr, PreExpr)],
    recoveryrestriction: Option[(Expr, PreExpr)],
    theoremlist: List[PreTheorem],
    override val labassertions: List[PreLabAssertion],
    override val specKeywords: List[StringAndLocation]
) extends PreSpec {
  override val optPresignature: Option[PreSignature] = Some(presignature)

  override def specifications: List[SpecAndLocation] =
    // The export spec comes first, then the import spec, the used specs, and last any spec named
    // by a labelled assertion.
    exportspec :: importspec :: usedspeclist ++ labassertions.flatMap(_.specopt)
  override def toplevelTypeDefs = presignature.tycodeflist

  /**
   * Only the PreExpr half of each pair is collected, in order: signature, abstraction,
   * equivalence, restriction, theorems, assertions.
   */
  override lazy val toplevelExprs
      : List[PreExpr] = presignature.toplevelExprs ++ List(abs._2) ++ internalequivalence
    .map(_._2)
    .toList ++ recoveryrestriction
    .map(_._2)
    .toList ++ theoremlist.flatMap(_.getAllPreExprs) ++ labassertions.flatMap(
    _.getAllPreExprs
  )

  /**
   * Forces toplevelExprs, adding every type found inside those expressions.
   */
  override lazy val toplevelTypes: List[PreType] = presignature.toplevelTypes ++ toplevelExprs
    .flatMap(_.getAllPreTypes)
  override lazy val toplevelDeclaredVariables: List[PreXov] = presignature.vardeflist.map(_.toPreXov)

  override def declarations         = List[PreDeclaration]()
  override def allPreTheorems       = theoremlist
  override def axioms               = List[PreTheorem]()
  override lazy val specassertions  = labassertions.flatMap(_.asserts)
  override lazy val specranges      = labassertions.flatMap(_.labranges)
  override def speccomment          = StringAndLocation("", ZeroLocation)
  override def findBaseContract(
      baseContractName: String,
      specnameOpt: Option[String],
      extratheorems: List[Theorem],
      baseContractNameLocOpt: Option[Location]
  ): Theorem =
    // Searches this spec's theorems and the extra theorems, and the export, import and used specs.
    findBaseContract(
      baseContractName,
      specnameOpt,
      theoremlist,
      extratheorems,
      List(exportspec.spec, importspec.spec) ++ usedspeclist.map(_.spec),
      baseContractNameLocOpt
    );
}
