/*
 * Base for the parsed catch part of a try/catch: each collector returns an empty list unless a
 * subclass overrides it, so a subclass overrides only what it holds. getAllMetaVars has no
 * default, so every subclass must implement it.
 */
package kiv.parser

import kiv.prog.Proc

abstract class PreEhl extends SourceLocation with ExtractPreExprs with ExtractTokens {
  def getAllPreXov : List[PreXov] = List()
  def getAllPreTypes : List[PreType] = List()
  def getAllPreAnnotations: List[PreAnnotated] = List()
  def getAllPreReturns : List[PreReturnProg] = List()
  def getAllPreProc(knownProcs : Map[String, Proc] = Map[String, Proc]()) : List[PreProc] = List()
  def getAllPreExprs: List[PreExpr] = List()
  def getAllMetaVars: List[PreMetaVariable]

  def keywordTokens: List[StringAndLocation] = List()
}
