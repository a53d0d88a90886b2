package kiv.parser

import kiv.mvmatch.Vlmv
import kiv.util.KivType

/**
 * A parsed variable list, as bound by quantifiers, lambda, choose and forall: a plain list, a list
 * around a variable-list metavariable, or the metavariable alone (the last two only in patterns).
 */
sealed abstract class PreVl extends KivType with SourceLocation with ExtractPreExprs {
  def patvarlist1: List[PreExpr]
  def getAllMetaVars: List[PreMetaVariable]
}

case class PreVl1(patvarlist1: List[PreExpr]) extends PreVl {
  override def locations = patvarlist1.flatMap(_.locations)
  def getAllPreExprs: List[PreExpr] = patvarlist1
  def getAllMetaVars = patvarlist1.flatMap(_.getAllMetaVars)
}

// variables before and after a variable-list metavariable
case class PreVl3(patvarlist1: List[PreExpr], vlmv: PreVlmv, patvarlist2: List[PreExpr]) extends PreVl {
  override def locations = patvarlist1.flatMap(_.locations) ++ (vlmv.loc :: patvarlist2.flatMap(_.locations))
  def getAllPreExprs: List[PreExpr] = patvarlist1 ++ patvarlist2
  def getAllMetaVars = vlmv :: getAllPreExprs.flatMap(_.getAllMetaVars)
}

case class PreVlmv(vlmv: Vlmv, loc: Location) extends PreVl with PreMetaVariable {
  override def locations = List(loc)
  def patvarlist1: List[PreExpr] = Nil
  def getAllPreExprs: List[PreExpr] = Nil
  def nameloc: StringAndLocation = StringAndLocation(vlmv.entrysym.name, loc)
  def getAllMetaVars: List[PreMetaVariable] = List(this)
}
