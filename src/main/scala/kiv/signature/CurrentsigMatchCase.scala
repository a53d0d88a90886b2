package kiv.signature

import kiv.prog._

trait CurrentsigMatchCase {
  self : MatchCase =>

  /**
   * The pattern is visited before the program of the case.
   */
  def cursig(sht : Currentsig) : Currentsig = self.prog.cursig(self.matchPat.cursig(sht))
}
