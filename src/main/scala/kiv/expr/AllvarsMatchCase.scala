/*
 * Collects a match case's variables: pattern variables first, then those of its program, through
 * one accumulator.
 */
package kiv.expr

import kiv.prog._

/*--------------------------------------------- All variables of match cases ---------------------------------------------*/
trait AllvarsMatchCase  {
  self: MatchCase =>

  def allvrs(vars: List[Xov]): List[Xov] = {
    prog.allvrs(matchPat.allvrs(vars))
  }
}
