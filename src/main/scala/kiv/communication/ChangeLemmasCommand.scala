/*
 * Command carrying a theorem list, passed unchanged to ChangeLemmas.
 */
package kiv.communication

import kiv.spec.Theorem

case class ChangeLemmasCommand(thmlist: List[Theorem]) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.ChangeLemmas(thmlist)
}
