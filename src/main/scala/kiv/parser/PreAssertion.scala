/*
 * Defines the parser's intermediate forms of label ranges, labelled assertions, labelled
 * expressions and assertions, each keeping the source locations of its tokens. The locations
 * methods gather every position from nested parts, while tokenlocations keeps only keyword and
 * punctuation tokens. getAllPreExprs exposes the raw expressions for processing elsewhere, and the
 * resulting Assertion is stored in the mutable resassertion field, which toLabelRangedAssertions
 * reads, so that field must be set before conversion. Followup assertions carry no scope and
 * become full PreAssertions once toPreAssertion supplies one.
 */
package kiv.parser

import scala.language.postfixOps

import kiv.printer.Prettyprint.xformat
import kiv.util.{KivType, Parsererror}
import kiv.prog._
import kiv.spec._


////////
///////////////////// LabelRanges:

sealed abstract class PreLabelRange(val tokenlocations : List[Location]) extends SourceLocation {
  /**
   * A single label yields one entry and a range yields two, its start and end.
   */
  def labels : List[StringAndLocation]
  /**
   * Each label becomes a PreLabelDef token; PreRangeLabel extends this list with its range token.
   */
  def labelTokens : List[PreLabelToken] = labels map PreLabelDef
  def theLabelRange : LabelRange
  /**
   * Label positions come first, then the constructor's token locations; for PreLabel these are
   * Nil, so only the label's own position remains.
   */
  override def locations = labels.map(_.loc) ++ tokenlocations
}
case class PreLabel(label: StringAndLocation) extends PreLabelRange(Nil) {
  lazy val labels = List(label)
  /**
   * A single label is a range whose start and end coincide, so label "a" gives LabelRange("a",
   * "a").
   */
  lazy val theLabelRange = LabelRange(label.str, label.str)
}
/**
 * The range token's location is passed up as tokenlocations, so it is reported by locations
 * alongside both label positions.
 */
case class PreRangeLabel(fromlabel: StringAndLocation, tolabel: StringAndLocation, rangeToken : StringAndLocation)
  extends PreLabelRange(List(rangeToken.loc)) {
  lazy val labels = List(fromlabel, tolabel)
  lazy val theLabelRange = LabelRange(fromlabel.str, tolabel.str)
  override def labelTokens : List[PreLabelToken] =
    // The range token is appended after the two label definitions, giving the order from, to,
    // range token.
    super.labelTokens :+ PreLabelConstruct(rangeToken)
}

case class PreLabAssertion(specopt: Option[SpecAndLocation], labranges: List[PreLabelRange],
                           asserts: List[PreAssertion], labelContructTokens : List[StringAndLocation])
extends SourceLocation with ExtractPreExprs with ExtractTokens {

  override def locations : List[Location] =
    // Order is the optional spec name, then label ranges, then assertions, then token locations.
    specopt.map(_.strloc.loc).toList ++ labranges.flatMap(_.locations) ++ asserts.flatMap(_.locations) ++ tokenlocations
  def getAllPreExprs : List[PreExpr] = asserts.flatMap(_.getAllPreExprs)

  def tokenlocations : List[Location] =
    // Combines this assertion's own construct tokens with those of each label range and each
    // assertion's scope and keywords.
    labelContructTokens.map(_.loc) ++ labranges.flatMap(_.tokenlocations) ++ asserts.flatMap(_.tokenlocations)
  def labels : List[StringAndLocation] = labranges flatMap (_ labels)
  def progTokens : List[StringAndLocation] = Nil
  def keywordTokens : List[StringAndLocation] = Nil
  def labelTokens : List[PreLabelToken] =
    // Construct tokens come before the per-range label tokens.
    labelContructTokens.map(PreLabelConstruct) ++ labranges.flatMap(_.labelTokens)

  /**
   * specname is only a fallback, used when no spec was written with the assertion.
   */
  def toLabelRangedAssertions(specname: String) = {
    val assertions = asserts.map({ case preassert => preassert.resassertion match {
      // A null resassertion means the assertion has not been inferred yet; the first such
      // assertion aborts the whole conversion with a Parsererror naming it and its location.
      case null => throw Parsererror(xformat("Error in PreLabAssertion.toLabelRangedAssertions: PreAssertion ~A is not inferred.", preassert, preassert.location))
      case x => x } })
    // An explicitly given spec name takes precedence over the caller's specname.
    val spec = specopt.map(_.spec.specname) getOrElse specname

    // Label ranges are converted in their written order and paired with the inferred assertions in
    // their original order.
    LabelRangedAssertions0(spec, "", labranges map (_.theLabelRange), assertions)

  }

}

case class PreLabExpr(labranges: List[PreLabelRange], preexpr: PreExpr)
  extends SourceLocation with ExtractPreExprs with ExtractTokens {
  override def locations : List[Location] = labranges.flatMap(_ locations) ++ preexpr.locations
  /**
   * A labelled expression holds exactly one expression, so that is all it hands out for
   * processing.
   */
  def getAllPreExprs : List[PreExpr] = List(preexpr)

  def progTokens : List[StringAndLocation] = Nil
  def keywordTokens : List[StringAndLocation] = Nil
  def labelTokens : List[PreLabelToken] = labranges.flatMap(_ labelTokens)
}

/**
 * The self type requires mixing into Parse, which supplies infer_formula.
 */
trait PreLabExprParserActions { this: Parse =>
  /**
   * Returns a pair of the converted label ranges and the formula inferred from the single
   * expression.
   */
  def preLabExprToLabExpr(preLabExpr: PreLabExpr) =
    (preLabExpr.labranges map (_.theLabelRange), infer_formula(preLabExpr.preexpr))
}

case class PreAssertions(assertionlist: List[PreAssertion], tokenlocations : List[Location]) {
  def locations : List[Location] = assertionlist.flatMap(_ locations) ++ tokenlocations
  /**
   * Unlike locations, this omits expression and name positions, keeping only the list's own tokens
   * plus each assertion's scope and keyword tokens.
   */
  def alltokenlocations : List[Location] = tokenlocations ++ assertionlist.flatMap(_.tokenlocations)
  /**
   * Spec names are collected from every assertion, including scopes and apply-contract references.
   */
  def specNames : List[StringAndLocation] = assertionlist flatMap (_ specNames)
}

////////// Assertions:
sealed abstract class PreAssertion(val scope: PreAssertionScope, val tlocs: List[Location])
extends KivType with SourceLocation with ExtractPreExprs {
  /**
   * Null until inference stores the result; toLabelRangedAssertions throws if it is still null.
   */
  var resassertion: Assertion = null
  /**
   * Assertions without expressions, such as the call variants, keep this empty default.
   */
  def getAllPreExprs : List[PreExpr] = Nil

  /**
   * Scope keyword tokens come before the assertion's own tokens.
   */
  def tokenlocations : List[Location] = scope.tokenlocations ++ tlocs
  def specNames : List[StringAndLocation] = scope.specNames
}
case class PreCallassert(_scope: PreAssertionScope,
                         _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs
}
case class PreSkipCallassert(_scope: PreAssertionScope,
                             _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs
}
/**
 * The optional followupAssert nests another assertion, so location, expression and spec-name
 * queries recurse into it.
 */
case class PreApplyContractassert(_scope: PreAssertionScope, specnameLoc: Option[StringAndLocation],
                                  instnameLoc: Option[StringAndLocation], lemmanameLoc: StringAndLocation,
                                  subst: PreSubstlist, followupAssert: Option[PreAssertion],
                                  _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ List(lemmanameLoc.loc) ++ specnameLoc.map(_.loc) ++
    instnameLoc.map(_.loc) ++ _tokenlocs ++ (followupAssert.toList flatMap (_ locations))
  /**
   * Substitution expressions come first, then those of the followup chain, if any.
   */
  override def getAllPreExprs = subst.getAllPreExprs ++ (followupAssert map (_.getAllPreExprs) getOrElse Nil)
  /**
   * Adds the optional spec and instance names to the scope's names, then the followup's, in that
   * order.
   */
  override def specNames = super.specNames ++ specnameLoc.toList ++ instnameLoc.toList ++ (followupAssert map (_.specNames) getOrElse Nil)
}
case class PreWfassert(_scope: PreAssertionScope, wfbound: PreExpr,
                        _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs ++ wfbound.locations
  override def getAllPreExprs : List[PreExpr] = List(wfbound)
}
case class PreStructassert(_scope: PreAssertionScope, structbound: PreExpr,
                           _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs ++ structbound.locations
  override def getAllPreExprs : List[PreExpr] = List(structbound)
}
case class PreInvassert(_scope: PreAssertionScope, invariant: PreExpr, exceptions: List[PreExceptionSpecification],
                         wfbound: Option[PreExpr],
                        _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs ++ invariant.locations ++ exceptions.flatMap(_ locations)
  /**
   * The invariant is always first, followed by the exception specifications' expressions and then
   * the optional well-founded bound.
   */
  override def getAllPreExprs : List[PreExpr] = invariant :: (exceptions.flatMap(_.getAllPreExprs) ++ wfbound.toList)
}
case class PreCutassert(_scope: PreAssertionScope, cutfma: PreExpr,
                        _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
case class PreGenCutassert(_scope: PreAssertionScope, cutfma: PreExpr,
                           _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
case class PreEstablishassert(_scope: PreAssertionScope, cutfma: PreExpr,
                              _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
case class PreAssumeassert(_scope: PreAssertionScope, cutfma: PreExpr,
                           _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
case class PreWeakAssumeassert(_scope: PreAssertionScope, cutfma: PreExpr,
                           _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
case class PreAssumeInvassert(_scope: PreAssertionScope, invariant: PreExpr, exceptions: List[PreExceptionSpecification],
                         wfbound: Option[PreExpr],
                        _tokenlocs : List[Location] = Nil) extends PreAssertion(_scope, _tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs ++ invariant.locations ++ exceptions.flatMap(_ locations)
  /**
   * Same expression order as PreInvassert: invariant, exceptions, then the optional bound.
   */
  override def getAllPreExprs : List[PreExpr] = invariant :: (exceptions.flatMap(_.getAllPreExprs) ++ wfbound.toList)
}

/**
 * Parsed without a scope; toPreAssertion attaches one, producing the matching scoped PreAssertion
 * with the same token locations.
 */
sealed abstract class PreFollowupAssertion(val tokenlocations : List[Location]) extends KivType with ExtractPreExprs {
  def toPreAssertion(scope : PreAssertionScope) : PreAssertion
  /**
   * Call followups carry no expressions or spec names, so these defaults stay empty.
   */
  def getAllPreExprs : List[PreExpr] = Nil
  def specNames : List[StringAndLocation] = Nil
}
case class PreFollowupCallassert(_tokenlocs : List[Location] = Nil) extends PreFollowupAssertion(_tokenlocs) {
  def toPreAssertion(scope : PreAssertionScope) : PreAssertion = PreCallassert(scope, _tokenlocs)
}
case class PreFollowupSkipCallassert(_tokenlocs : List[Location] = Nil) extends PreFollowupAssertion(_tokenlocs) {
  def toPreAssertion(scope : PreAssertionScope) : PreAssertion = PreSkipCallassert(scope, _tokenlocs)
}
case class PreFollowupApplyContractassert(specInstOpt: (Option[StringAndLocation], Option[StringAndLocation]),
                                          lemmanameLoc: StringAndLocation, subst: PreSubstlist,
                                          followupAssert: Option[PreFollowupAssertion],
                                          _tokenlocs : List[Location] = Nil) extends PreFollowupAssertion(_tokenlocs) {
  /**
   * The same scope is passed down the whole followup chain, so an apply-contract followed by a
   * call yields two assertions sharing one scope.
   */
  def toPreAssertion(scope : PreAssertionScope) : PreAssertion = PreApplyContractassert(
    scope, specInstOpt._1, specInstOpt._2, lemmanameLoc, subst, followupAssert map (_ toPreAssertion scope), _tokenlocs)
  override def getAllPreExprs : List[PreExpr] = subst.getAllPreExprs ++ (followupAssert map (_.getAllPreExprs) getOrElse Nil)
  /**
   * Spec then instance name, followed by the names from nested followups.
   */
  override def specNames : List[StringAndLocation] = specInstOpt._1.toList ++ specInstOpt._2.toList ++ (followupAssert map (_ specNames) getOrElse Nil)
}

/**
 * Defaults report no tokens and no spec names; subclasses override what they hold.
 */
sealed abstract class PreAssertionScope extends KivType with SourceLocation {
  def tokenlocations : List[Location] = Nil
  def specNames : List[StringAndLocation] = Nil
  def toAssertionScope : AssertionScope
}
case class PreUniversalScope(tokens: List[StringAndLocation]) extends PreAssertionScope {
  override def locations : List[Location] = tokens.map(_.loc)
  /**
   * Only keyword tokens exist in a universal scope, so locations and tokenlocations coincide.
   */
  override def tokenlocations : List[Location] = tokens.map(_.loc)
  override def toAssertionScope : AssertionScope = UniversalScope
}
case class PreProofScope(tokens: List[StringAndLocation], proofs: List[StringAndLocation]) extends PreAssertionScope {
  override def locations : List[Location] = (tokens ++ proofs).map(_.loc)
  /**
   * Proof names count toward locations but not toward tokenlocations.
   */
  override def tokenlocations : List[Location] = tokens.map(_.loc)
  override def toAssertionScope : AssertionScope = ProofScope(proofs.map(_.str))
}
case class PreSpecScope(tokens: List[StringAndLocation], specs: List[StringAndLocation]) extends PreAssertionScope {
  override def locations : List[Location] = (tokens ++ specs).map(_.loc)
  override def tokenlocations : List[Location] = tokens.map(_.loc)
  /**
   * Of the three scopes, only this one reports spec names, which feed PreAssertion.specNames.
   */
  override def specNames : List[StringAndLocation] = specs
  /**
   * Only the name strings are kept; their locations are dropped during conversion.
   */
  override def toAssertionScope : AssertionScope = SpecScope(specs map (_.str))
}
