/*
 * Substitution variables paired with parsed terms; respatsubstlist starts as null until assigned.
 */
package kiv.parser

import kiv.mvmatch.PatSubstlist
import kiv.util.KivType

case class PrePatSubstlist(patsuvarlist: List[SymbolAndLocation], patsutermlist: List[PreExpr]) extends KivType {
  def getAllPreExprs = patsutermlist
  var respatsubstlist: PatSubstlist = _
}
