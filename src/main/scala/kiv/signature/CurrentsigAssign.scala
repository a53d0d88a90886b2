/*
 * Adds an assignment's right-hand term, for Asg and Casg, and then its variable to a signature.
 */
package kiv.signature

import kiv.prog._

trait CurrentsigAssign {
  self: Assign =>

  def cursig(sht : Currentsig) : Currentsig = self match {
    case s:Asg => self.vari.cursig(s.term.cursig(sht))
    case _:Rasg => self.vari.cursig(sht)
    case s:Casg => self.vari.cursig(s.chooseterm.cursig(sht))
  }

}
