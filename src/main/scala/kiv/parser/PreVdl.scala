/*
 * Models parsed variable-declaration lists in three shapes: a plain list of declarations,
 * declarations on both sides of a list metavariable, and a lone metavariable. The base class
 * gathers tokens from the first declaration list only, so the middle shape appends its second list
 * itself, while a lone metavariable yields no tokens. Each shape also reports its source
 * locations, embedded expressions and metavariables.
 */
package kiv.parser

import kiv.mvmatch._
import kiv.util._

sealed abstract class PreVdl extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens {
  def patvdecllist1: List[PreVdecl]
  def getAllMetaVars: List[PreMetaVariable]

  def progTokens: List[StringAndLocation] =
    patvdecllist1.flatMap(_.progTokens)

  def labelTokens: List[PreLabelToken] =
    patvdecllist1.flatMap(_.labelTokens)

  def keywordTokens: List[StringAndLocation] =
    patvdecllist1.flatMap(_.keywordTokens)
}

case class PreVdl1(patvdecllist1: List[PreVdecl]) extends PreVdl {
  override def locations = patvdecllist1.flatMap{_.locations}
  def getAllPreExprs: List[PreExpr] = patvdecllist1.flatMap { _.getAllPreExprs }
  def getAllMetaVars = getAllPreExprs.flatMap { _.getAllMetaVars }
}
// declarations before and after a variable-list metavariable
case class PreVdl3(patvdecllist1: List[PreVdecl], vdlmv: PreVdlmv, patvdecllist2: List[PreVdecl]) extends PreVdl {
  /**
   * Locations follow source order: first list, then the metavariable's own location, then the
   * second list.
   */
  override def locations = patvdecllist1.flatMap{_.locations} ++ (vdlmv.loc :: patvdecllist2.flatMap{_.locations})

  def getAllPreExprs: List[PreExpr] = (patvdecllist1 ++ patvdecllist2).flatMap { _.getAllPreExprs }
  /**
   * The inherited version covers only the first list; the metavariable contributes no program
   * tokens.
   */
  override def progTokens = super.progTokens ::: patvdecllist2.flatMap { _.progTokens }
  override def labelTokens = super.labelTokens ::: patvdecllist2.flatMap { _.labelTokens }
  override def keywordTokens = super.keywordTokens ::: patvdecllist2.flatMap { _.keywordTokens }
  /**
   * The list metavariable comes first, followed by metavariables found in the expressions of both
   * lists.
   */
  def getAllMetaVars = vdlmv :: getAllPreExprs.flatMap { _.getAllMetaVars }
}

case class PreVdlmv(vdlmv: Vdlmv, loc: Location) extends PreVdl with PreMetaVariable {
  override def locations = List(loc)
  def getAllPreExprs: List[PreExpr] = Nil
  /**
   * Empty, so the inherited token methods return empty lists for a bare metavariable.
   */
  def patvdecllist1: List[PreVdecl] = Nil
  def nameloc: StringAndLocation = StringAndLocation(vdlmv.entrysym.name, loc)
  def getAllMetaVars: List[PreMetaVariable] = List(this)
}
