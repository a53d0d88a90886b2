/*
 * Holds a parsed plain while loop's tokens, condition and body, with constructors that build it
 * through mkwhile as a program or PatWhile as a pattern.
 */
package kiv.parser

import kiv.expr.PExpr
import kiv.mvmatch._
import kiv.prog._

case class PreWhile(whileToken: StringAndLocation,
                    bxp: PrePExpr,
                    doToken: StringAndLocation,
                    prog: PrePExpr) extends PreAnyWhile {
  def prog_constr: (PExpr, PExpr) => Prog = ProgConstrs.mkwhile
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = PatWhile(_, _)
}
