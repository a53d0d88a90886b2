/*
 * Holds a parsed ITL while loop's tokens, condition and body, and supplies the constructors that
 * build it as a program or as a pattern.
 */
package kiv.parser

import kiv.expr.PExpr
import kiv.mvmatch._
import kiv.prog._

case class PreItlWhile(whileToken: StringAndLocation,
                       bxp: PrePExpr,
                       doToken: StringAndLocation,
                        prog: PrePExpr) extends PreAnyWhile {
  def prog_constr: (PExpr, PExpr) => Prog = ProgConstrs.mkitlwhile
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = PatItlwhile(_, _)
}
