/*
 * Parsed data-ASM reduction specification that exposes its presignature, reductions, options and
 * labelled assertions through PreSpec. Derived members merge the presignature's contents with what
 * the labelled assertions contribute; declarations, theorems and axioms stay empty.
 */
package kiv.parser

import kiv.dataasm.Reduction

case class PreDataASMReductionSpec(speclist: List[SpecAndLocation], presignature: PreSignature, inlinecalls: List[PreProc],
                                   reductionlist: List[Reduction], options: List[PreDataASMAtomsOption],
                                   override val labassertions: List[PreLabAssertion], override val specKeywords: List[StringAndLocation])
	extends PreSpec
{
    override val optPresignature: Option[PreSignature] = Some(presignature)
    /**
     * Specifications from labelled assertions follow the explicit list; an assertion whose specopt
     * is None adds nothing.
     */
    override def specifications = speclist ++ labassertions.flatMap(_.specopt)
    override def toplevelTypeDefs = presignature.tycodeflist
    override lazy val toplevelExprs = presignature.toplevelExprs ++ labassertions.flatMap(_.getAllPreExprs)
    /**
     * Lazy because it reads toplevelExprs, so the types from the assertions' expressions are
     * included too.
     */
    override lazy val toplevelTypes = presignature.toplevelTypes ++ toplevelExprs.flatMap(_.getAllPreTypes)
    override lazy val toplevelDeclaredVariables = presignature.vardeflist.map(_.toPreXov)

    override def declarations: List[PreDeclaration] = List()
    override def allPreTheorems: List[PreTheorem] = List()
    override def axioms: List[PreTheorem] = List()
    override lazy val specassertions = labassertions.flatMap(_.asserts)
    override lazy val specranges = labassertions.flatMap(_.labranges)
    /**
     * Option tokens are appended after the inherited keyword tokens, keeping those first.
     */
    override lazy val keywordTokens = super.keywordTokens ::: options.flatMap(_.keywordTokens)
    override def speccomment = StringAndLocation("", ZeroLocation)
}
