/*
 * Parser nodes for the programs skip and abort, which have no subterms. Each node keeps only its
 * keyword token, which is its single location and program token, and maps to the same constant for
 * both Prog and PatProg.
 */
package kiv.parser

import kiv.mvmatch.PatProg
import kiv.prog.{Abort, Prog, Skip}

abstract class NullaryPreProg extends PreProg {
  def prog_constr: Prog
  def patprog_constr: PatProg

  val progToken: StringAndLocation

  def progTokens: List[StringAndLocation] = List(progToken)
  def labelTokens: List[PreLabelToken] = Nil

  override def locations: List[Location] = List(progToken.loc)
}

case class PreSkip(progToken: StringAndLocation) extends NullaryPreProg {
  def prog_constr: Prog = Skip
  def patprog_constr: PatProg = Skip
}

case class PreAbort(progToken: StringAndLocation) extends NullaryPreProg {
  def prog_constr: Prog = Abort
  def patprog_constr: PatProg = Abort
}
