/*
 * Parsed data ASM options, reduction options, atoms options and annotation kinds are kept here as
 * pre-syntax objects that still hold their source keyword tokens, which ExtractTokens can report;
 * none of them declares program or label tokens. After parsing, each object's to... method turns
 * it into its specification-level value. Most cases map straight to a fixed constant, and
 * PreKeepLabels converts its annotation list through toAnnotationType. PreGhoststateMovers fails
 * with a Typeerror if a ghost variable is a PrePolyXov whose xov is still null, or is any other
 * PreAnyXov kind.
 */
package kiv.parser

import kiv.spec.{BuildExtendedAtoms => _,_}
import kiv.dataasm.reductions._
import kiv.prog.LabelOptions.LabelOptions
import kiv.spec.DataASMOptions
import kiv.printer.Prettyprint.xformat
import kiv.util.Typeerror

/**
 * For these single-keyword options, the one keyword token is both where the option was written and
 * its only extracted keyword token.
 */
sealed abstract class PreDataASMOption(val keyword: StringAndLocation) extends ExtractTokens {
  override val keywordTokens = List(keyword)
  override val progTokens: List[StringAndLocation] = Nil
  override val labelTokens: List[PreLabelToken] = Nil
  def toDataASMOption: DataASMOption
}

case class PreCompleteState(_keyword: StringAndLocation) extends PreDataASMOption(_keyword){
  override def toDataASMOption: DataASMOption = DataASMOptions.CompleteState
}

case class PreGuaranteedTermination(_keyword: StringAndLocation) extends PreDataASMOption(_keyword){
  override def toDataASMOption: DataASMOption = DataASMOptions.GuaranteedTermination
}

case class PreGhostFreeDecls(_keyword: StringAndLocation) extends PreDataASMOption(_keyword){
  override def toDataASMOption: DataASMOption = DataASMOptions.GhostFreeDecls
}

case class PreStrongInvTheorems(_keyword: StringAndLocation) extends PreDataASMOption(_keyword){
  override def toDataASMOption: DataASMOption = DataASMOptions.StrongInvTheorems
}

case class PreRelyGuarInv(_keyword: StringAndLocation) extends PreDataASMOption(_keyword){
  override def toDataASMOption: DataASMOption = DataASMOptions.RelyGuarInv
}

case class PreSimpleGuarantee(_keyword: StringAndLocation) extends PreDataASMOption(_keyword){
  override def toDataASMOption: DataASMOption = DataASMOptions.SimpleGuarantee
}

case class PreAtomicDeclarations(_keyword: StringAndLocation) extends PreDataASMOption(_keyword){
  override def toDataASMOption: DataASMOption = DataASMOptions.AtomicDeclarations
}

case class PreGhoststateMovers(_keyword: StringAndLocation, ghostvars: List[PreAnyXov]) extends PreDataASMOption(_keyword){
  /**
   * Builds GhostMovers with one Xov per ghost variable, in the order they were written, so an
   * empty list gives GhostMovers over no variables.
   */
  override def toDataASMOption: DataASMOption = {
    // every ghost variable must already carry its inferred Xov
    DataASMOptions.GhostMovers(ghostvars.map(_ match{
      case p:PreXov => p.xov
      case p:PrePolyXov if p.xov != null => p.xov
      // The message prints the variable's symbol through xformat and is reported at the variable's
      // own location rather than at the option keyword.
      case x => throw Typeerror(xformat("Error in PreGhoststateMovers.toDataASMOption: no inferred Xov found for ~A", Seq(x.xovsym)), x.location)
    }))
  }
}

/**
 * Unlike PreDataASMOption, keyword tokens are left to each case class, because a reduction option
 * may span several keywords.
 */
sealed abstract class PreDataASMReductionOption extends ExtractTokens {
  override val progTokens: List[StringAndLocation] = Nil
  override val labelTokens: List[PreLabelToken] = Nil
  def toDataASMReductionOption: DataASMReductionOption
}

case class PreLabelReducedDeclarations(options: LabelOptions, override val keywordTokens : List[StringAndLocation]) extends PreDataASMReductionOption{
  override def toDataASMReductionOption: DataASMReductionOption = LabelReducedDeclarations0(options)
}

case class PreKeepLabels(keepAnnotations: List[PreAnnotationType], toplvlkeywords: List[StringAndLocation]) extends PreDataASMReductionOption {
  /**
   * Top-level keywords come first, then one keyword per kept annotation kind; for example, two
   * top-level keywords with Invariants and Cuts give four tokens.
   */
  override val keywordTokens = toplvlkeywords ++ keepAnnotations.map(_.keyword)
  override def toDataASMReductionOption: DataASMReductionOption = KeepLabels(keepAnnotations.map(_.toAnnotationType))
}

case class PreSophisticatedReductions(override val keywordTokens : List[StringAndLocation]) extends PreDataASMReductionOption{
  override def toDataASMReductionOption: DataASMReductionOption = SophisticatedReductions
}

sealed abstract class PreDataASMAtomsOption extends ExtractTokens {
  override val progTokens: List[StringAndLocation] = Nil
  override val labelTokens: List[PreLabelToken] = Nil
  def toDataASMAtomsOption: DataASMAtomsOption
}

case class PreBuildExtendedAtoms(override val keywordTokens : List[StringAndLocation]) extends PreDataASMAtomsOption{
  /**
   * The import hides the kiv.spec BuildExtendedAtoms, so this name resolves through the other
   * wildcard import.
   */
  override def toDataASMAtomsOption: DataASMAtomsOption = BuildExtendedAtoms
}

/**
 * This is not an ExtractTokens itself; its keyword is collected by PreKeepLabels.
 */
sealed abstract class PreAnnotationType(val keyword: StringAndLocation){
  def toAnnotationType: AnnotationType
}

case class PreInvariants(_keyword: StringAndLocation) extends PreAnnotationType(_keyword){
  override def toAnnotationType: AnnotationType = Invariants
}

case class PreCuts(_keyword: StringAndLocation) extends PreAnnotationType(_keyword){
  override def toAnnotationType: AnnotationType = Cuts
}

case class PreContracts(_keyword: StringAndLocation) extends PreAnnotationType(_keyword){
  override def toAnnotationType: AnnotationType = Contracts
}
