/*
 * Base parse node for a program that wraps one subprogram behind a keyword token, with the star
 * and when cases supplying the functions that build a program or a pattern program.
 */
package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch._

abstract class UnaryPreProg extends PreProg {
  val prog : PrePExpr
  val progToken : StringAndLocation
  def prog_constr : PExpr=>Prog
  def patprog_constr : PatPExpr=>PatProg
  /**
   * The keyword location comes before the subprogram's locations.
   */
  override def locations = progToken.loc :: prog.locations
  def progTokens: List[StringAndLocation] = progToken :: prog.progTokens
  def labelTokens: List[PreLabelToken] = prog.labelTokens
}
      
/**
 * The token is the second parameter here, yet the location and token lists still put it first.
 */
case class PrePstar(prog : PrePExpr, progToken : StringAndLocation) extends UnaryPreProg {
    def prog_constr: PExpr => Prog = { (p : PExpr) => ProgConstrs.mkpstar(p) }
    def patprog_constr: PatPExpr => PatProg = { (p : PatPExpr) => PatPstar(p) }
}
case class PreWhen(progToken: StringAndLocation, prog : PrePExpr) extends UnaryPreProg {
  def prog_constr: PExpr => Prog = { (p : PExpr) => ProgConstrs.mkwhen(p) }
    def patprog_constr: PatPExpr => PatProg = { (p : PatPExpr) => PatWhen(p) }
}
