/*
 * Holds a parsed data ASM specification and serves its parts through the PreSpec interface by
 * merging the signature, the ASM type, contracts and labelled assertions. Expressions are gathered
 * once, lazily, and the type list is built from them. Theorems, axioms and declarations are always
 * empty.
 */
package kiv.parser

// Datatype for reduced STEP V Data ASM or VSE Data ASM specs

case class PreReducedDataASMSpec (asmname : SymbolAndLocation,
                                  speclist : List[SpecAndLocation],
                                  presignature : PreSignature,
                                  dataasmtype : PreDataASMType,
                                  options : List[PreDataASMReductionOption],
                                  override val contracts : List[PreContractRestatement],
                                  override val labassertions : List[PreLabAssertion],
                                  override val specKeywords : List[StringAndLocation]
                                 ) extends PreSpec {

  override val optPresignature : Option[PreSignature] = Some (presignature)
  /**
   * Specifications carried by labelled assertions are appended after speclist, so the declared
   * ones stay first.
   */
  override def specifications : List[SpecAndLocation] = speclist ++ labassertions.flatMap (_.specopt)
  override def toplevelTypeDefs : List[PreSigTyCo] = presignature.tycodeflist
  override lazy val toplevelExprs : List[PreExpr] = {
    (presignature.toplevelExprs ++
      dataasmtype.getAllPreExprs ++
      (contracts flatMap (_.getAllPreExprs)) ++
      (labassertions flatMap (_.getAllPreExprs)))
  }

  /**
   * The signature's types are extended by every type inside the gathered expressions, so a type
   * used only in a contract still appears.
   */
  override lazy val toplevelTypes : List[PreType] = {
    (presignature.toplevelTypes ++ (toplevelExprs flatMap (_.getAllPreTypes)))
  }

  override def toplevelDeclaredVariables : List[PreXov] = presignature.vardeflist map (_.toPreXov)

  override def allPreTheorems : List[PreTheorem] = Nil
  override def axioms : List[PreTheorem] = Nil
  override def declarations : List[PreDeclaration] = Nil

  override lazy val specassertions : List[PreAssertion] = labassertions flatMap (_.asserts)
  override lazy val specranges : List[PreLabelRange] = labassertions flatMap (_.labranges)

  override def keywordTokens : List[StringAndLocation] =
    // Order is fixed: inherited tokens, then ASM type, contracts and options.
    super.keywordTokens ::: dataasmtype.keywordTokens ::: (contracts flatMap (_.keywordTokens)) ::: (options flatMap (_.keywordTokens))

  /**
   * The spec's own name heads the list, ahead of names from the ASM type.
   */
  override lazy val asmNames : List[SymbolAndLocation] = asmname :: dataasmtype.asmNames
  override def speccomment : StringAndLocation = StringAndLocation ("", ZeroLocation)
}
