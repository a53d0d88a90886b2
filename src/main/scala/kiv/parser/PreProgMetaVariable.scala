/*
 * Wraps resolved program metavariables as parse results, each carrying its metavariable and source
 * location, reporting no label or program tokens, and returning the metavariable itself as its
 * pattern.
 */
package kiv.parser

import kiv.mvmatch._

abstract class PreProgMetaVariable extends PreProg with PreMetaVariable {
  def labelTokens: List[PreLabelToken] = List()
  def progTokens: List[StringAndLocation] = List()
  def patprog_constr: PatProg
}

case class PreParasgmv(parasgmv: Parasgmv, loc: Location) extends PreProgMetaVariable {
  /**
   * The name comes from the metavariable's entry symbol, placed at the stored location.
   */
  def nameloc = new StringAndLocation(parasgmv.entrysym.name, loc)
  def patprog_constr: PatProg = parasgmv
}

case class PreProgmv(progmv: Progmv, loc: Location) extends PreProgMetaVariable {
  def patprog_constr: PatProg = progmv
  def nameloc = new StringAndLocation(progmv.entrysym.name, loc)
}
