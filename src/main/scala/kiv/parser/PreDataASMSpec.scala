/*
 * Holds a parsed but not yet checked data ASM specification and presents it through the PreSpec
 * interface. Most members flatten nested parts into flat lists. The declarations with assertions
 * supply declarations, labelled assertions, assertions and label ranges. The signature, state
 * variables, thread id, ASM type, crash spec and theorems feed the expression and type
 * collections. The lazy values build on one another: toplevelTypes reads toplevelExprs, which
 * reads allPreTheorems.
 */
package kiv.parser

import kiv.spec.Theorem
import kiv.util.Primitive.detunion

case class PreDataASMSpec(asmname: SymbolAndLocation,
                          speclist: List[SpecAndLocation],
                          speccomment: StringAndLocation,
                          presignature: PreSignature,
                          axiomlist: List[PreSeqTheorem],
                          submachinelist: List[SymbolAndLocation],
                          theoremlist: List[PreTheorem],
                          options: List[PreDataASMOption],
                          statevars: List[PreAnyXov],
                          localstatevars: List[PreAnyXov],
                          ghoststatevars: List[PreAnyXov],
                          threadid: Option[PreAnyXov],
                          dataasmtype: PreDataASMType,
                          crashspec: PreCrashSpecification,
                          declsWA: List[PreASMDeclsWithAssertions],
                          override val specKeywords: List[StringAndLocation]) extends PreSpec {
  override val labassertions: List[PreLabAssertion] =  declsWA.flatMap(_.preLabAssertions)

  override val optPresignature: Option[PreSignature] = Some(presignature)
  /**
   * Specifications named inside labelled assertions are appended after the explicitly listed ones,
   * so both are used.
   */
  override def specifications: List[SpecAndLocation] = speclist ++ labassertions.flatMap(_.specopt)
  override def toplevelTypeDefs: List[PreSigTyCo] = presignature.tycodeflist
  override def axioms: List[PreTheorem] = axiomlist

  override lazy val declarations: List[PreDeclaration] = declsWA.flatMap(_.preASMDecls)

  /**
   * Axioms precede theorems, and findBaseContract searches this combined list.
   */
  override lazy val allPreTheorems: List[PreTheorem] = axiomlist ++ theoremlist
  override lazy val toplevelExprs: List[PreExpr] =
    presignature.toplevelExprs ++ statevars ++ localstatevars ++ ghoststatevars ++ threadid.toList ++ dataasmtype.getAllPreExprs ++
    crashspec.getAllPreExprs ++ allPreTheorems.flatMap(x => x.getAllPreExprs) ++ declsWA.flatMap(_.getAllPreExprs)

  override lazy val toplevelDeclaredVariables: List[PreXov] = presignature.vardeflist.map(x => x.toPreXov)
  override lazy val toplevelTypes: List[PreType] = {
    val exprTypes = toplevelExprs flatMap (x => x.getAllPreTypes)

    val declReturnTypes = declsWA.flatMap(preASMDeclsWA => {
      // Only return types that are type applications whose constructor has a real source location
      // are kept, so types at ZeroLocation are dropped.
      preASMDeclsWA.preASMDecls.map(_.optionalreturntype).filter(x => x.pretyapp && x.pretyco.pretycoloc != ZeroLocation)
    })
    // Types come from three sources, merged with detunion: the signature, every collected
    // expression, and the filtered return types.
    detunion(presignature.toplevelTypes, detunion(exprTypes, declReturnTypes))

  } // in ASM and DataASM, all types occur in toplevel exprs, in the presignature or as explicit return types of declarations.
  
  override def toplevelOpdefs : List[PreSigOp] = presignature.toplevelOpdefs
  override lazy val specassertions: List[PreAssertion] = labassertions.flatMap(_.asserts)
  override lazy val specranges: List[PreLabelRange] = labassertions.flatMap(_.labranges)

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt:Option[Location]):Theorem =
    findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems, speclist.map(_.spec), baseContractNameLocOpt)

  /**
   * The parent's keyword tokens are extended with those of the ASM type, crash spec, options and
   * declarations, in that order.
   */
  override def keywordTokens: List[StringAndLocation] = super.keywordTokens ::: dataasmtype.keywordTokens ::: crashspec.keywordTokens ::: options.flatMap(_.keywordTokens) ::: declsWA.flatMap(_.keywordTokens)
  
  /**
   * The machine's own name comes first, followed by the submachines and then the names contributed
   * by the ASM type.
   */
  override lazy val asmNames = asmname :: submachinelist ::: dataasmtype.asmNames 
}
