/*
 * Parsed lemma variants keep their source tokens and locations until they are converted to
 * lemma-base values. PreLemmaVariant combines a variant type with a name, flags and keywords, and
 * toLemmaVariant reduces all of these to plain strings, handing the type to toLemmaVariantType.
 * Only the reduce variant carries expressions, its fixed variables, and these must already be
 * inferred before conversion. origLemmaName is mutable and is read at conversion time, so it must
 * be set before toLemmaVariant is called.
 */
package kiv.parser

import kiv.util._
import kiv.lemmabase._

case class PreLemmaVariant(preVariantType: PreLemmaVariantType,
                           variantName: StringAndLocation,
			   variantFlags: List[StringAndLocation],
			   topkeywords: List[StringAndLocation],
			   tokenlocs: List[StringAndLocation])
     extends SourceLocation with ExtractTokens with ExtractPreExprs {

  /**
   * Assigned after construction; while it is None, the converted variant has no original lemma
   * name.
   */
  var origLemmaName: Option[StringAndLocation] = None

  /**
   * The alphanumeric map binds loosest, so the whole concatenated token list is mapped to
   * locations.
   */
  override def locations = variantName :: keywordTokens ::: tokenlocs map (_.loc)

  override val progTokens: List[StringAndLocation] = Nil
  override val labelTokens: List[PreLabelToken] = Nil
  /**
   * Order is top keywords, then the type's keywords, then the flags.
   */
  override def keywordTokens = topkeywords ::: preVariantType.keywordTokens ::: variantFlags

  def toLemmaVariant = LemmaVariant(preVariantType.toLemmaVariantType,
                                    variantName.str,
                                    variantFlags map (sloc => sloc.str),
                                    origLemmaName match{case None=>None case Some(sloc)=>Some(sloc.str)}
                                    )

  def getAllPreExprs : List[PreExpr]= preVariantType.getAllPreExprs
}

sealed abstract class PreLemmaVariantType(override val keywordTokens: List[StringAndLocation])
  extends SourceLocation with ExtractTokens with ExtractPreExprs {
  override def locations = keywordTokens map (token => token.loc)
  override val progTokens: List[StringAndLocation] = Nil
  override val labelTokens: List[PreLabelToken] = Nil
  def toLemmaVariantType : LemmaVariantType
  def getAllPreExprs : List[PreExpr] = Nil
}

case class PreCNFVariant(_strloc: StringAndLocation) extends PreLemmaVariantType(List(_strloc)) 
     {override def toLemmaVariantType : LemmaVariantType = CNFVariant}

case class PreCriticalPairVariant(_strloc: StringAndLocation)
     extends PreLemmaVariantType(List(_strloc)){
  override def toLemmaVariantType : LemmaVariantType = CriticalPairVariant}

case class PreReduceVariant(_strlocs: List[StringAndLocation], preFixedVars: List[PreAnyXov])
     extends PreLemmaVariantType(_strlocs) {
  override def toLemmaVariantType : LemmaVariantType = {
    // fixed variables must already carry an inferred Xov
    val fixedVars = preFixedVars map
      { case PreXov(v, _, _) => v
        // This null check must precede the general PrePolyXov case, which would otherwise accept a
        // null variable.
        case p @ PrePolyXov(null, _) =>
         throw Typeerror ("Uninferred PrePolyXov in PreReduceVariant.toLemmaVariantType", p.location)
        case PrePolyXov(v, _) => v
        case anyxov => throw Typeerror ("Unexpected PreAnyXov in PreReduceVariant.toLemmaVariantType", anyxov.location)}
    ReduceVariant(fixedVars)
  }
  /**
   * Fixed-variable locations follow the keyword locations.
   */
  override def locations : List[Location] = super.locations ++ (preFixedVars flatMap ((v : PreAnyXov) => v.locations))
  /**
   * The fixed variables are the only expressions any variant type exposes.
   */
  override def getAllPreExprs : List[PreExpr] = preFixedVars
}
