/*
 * Gathers the parsed presyntax of one specification and collects tokens and comments from its
 * parts. Subclasses supply the specifications, declarations, theorems, speccomment and optional
 * signature, and most other lists default to empty. The token methods join tokens from the
 * signature, theorems, declarations and label assertions, and the lazy label lists filter the
 * joined label tokens.
 */
package kiv.parser

import kiv.util.Primitive._
import kiv.lemmabase._

/// Presyntax des Spec-Parsers
abstract class PreSpec extends ExtractTokens with FindBaseContractsPreSpec with TheoremNamesPreSpec {
  def specifications: List[SpecAndLocation]
  def toplevelTypeDefs: List[PreSigTyCo]
  def toplevelExprs: List[PreExpr]
  def toplevelDeclaredVariables: List[PreXov]
  def declarations: List[PreDeclaration]
  def allPreTheorems: List[PreTheorem]
  def axioms: List[PreTheorem]
  def toplevelTypes: List[PreType] = List()
  def toplevelOpdefs: List[PreSigOp] = List()
  def specassertions: List[PreAssertion] = List()
  def specranges: List[PreLabelRange] = List()
  def labassertions: List[PreLabAssertion] = List()
  def contracts : List[PreContractRestatement] = List()

  def theoremNames: List[StringAndLocation] = collectAllTheoremNames

  /**
   * Without a presignature there are no procedures; otherwise each procedure definition
   * contributes its symbol with location.
   */
  def toplevelProcs: List[SymbolAndLocation] = optPresignature map (
    presig => presig.procdeflist.map(_.symloc)) getOrElse Nil

  def mappedProcedures: List[SymbolAndLocation] = List()

  def optPresignature: Option[PreSignature]
  def speccomment: StringAndLocation
  def specKeywords: List[StringAndLocation] = List()
  def asmNames: List[SymbolAndLocation] = List()

  /**
   * Result order is spec keywords, then signature keywords (none if there is no presignature),
   * then theorem keywords, then declaration keywords.
   */
  override def keywordTokens: List[StringAndLocation] = {
    val sigKeywords = optPresignature map (_.keywordTokens)
    val theoremKeywords = allPreTheorems flatMap (_.keywordTokens)
    val declarationKeywords = declarations flatMap (_.keywordTokens)
    specKeywords:::sigKeywords.getOrElse(Nil):::theoremKeywords:::declarationKeywords}

  override def progTokens: List[StringAndLocation] = {
    val theoremProgTokens = allPreTheorems flatMap (_.progTokens)
    val declarationProgTokens = declarations flatMap (_.progTokens)
    theoremProgTokens++declarationProgTokens}

  override def labelTokens: List[PreLabelToken] = {
    val declLabelTokens = declarations flatMap (_.labelTokens)
    val theoremLabelTokens = allPreTheorems flatMap(_.labelTokens)
    val assertionLabelTokens = labassertions flatMap (_.labelTokens)
    declLabelTokens:::theoremLabelTokens:::assertionLabelTokens}

  // this might contain duplicates, contrary to its name
  lazy val labelDefs:List[PreLabelToken] =
    labelTokens.filter(_.isDefinition)

  // these sets may intersect
  lazy val labelRefs:List[PreLabelToken] =
    labelTokens.filter(_.isReference)

  // these sets may intersect
  lazy val labelConstructs:List[PreLabelToken] =
    labelTokens.filter(_.isConstruct)

  // list of referenced labels, with potential specification and
  // of course always the location where the label occurs
  def labelSpecRefs:List[(StringAndLocation,Option[SpecAndLocation])] = {
    val assertLabelSpecRefs =
      for (la <- labassertions;
        x <- la.labels)
      yield((x,la.specopt))
    val rangeLabelSpecRefs =
      for (lr <- specranges;
        x <- lr.labels)
      yield((x,None))
    val declLabelSpecRefs =
      for (lr <- labelRefs)
      yield((lr.token,None))
    detunion(detunion(assertLabelSpecRefs,rangeLabelSpecRefs),declLabelSpecRefs)}

  /**
   * Numerals and strings are taken from every top-level expression.
   */
  def toplevelNumerals: List[PreNumint] = toplevelExprs flatMap (_.getAllPreNumint)
  def toplevelStrings: List[PreNumstring] = toplevelExprs flatMap (_.getAllPreNumstring)

  def kivComments: List[StringAndLocation] = {
    val orElse = optPresignature map (_.kivComments) getOrElse Nil
    val location = speccomment
    // The spec comment and each theorem comment are dropped when placed at ZeroLocation;
    // declaration comments are not filtered. Signature comments come first in the result.
    val list = (location :: (allPreTheorems map (_.theoremComment))) filterNot (_.loc == ZeroLocation)
    val declFlat = declarations flatMap (_.declarationComment)
    orElse:::list:::declFlat}
}
