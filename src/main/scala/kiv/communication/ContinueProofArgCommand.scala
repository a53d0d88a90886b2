/*
 * Command carrying a Beginproofcmdparam, handed unchanged to KIVInterface.ContinueProofArg when
 * applied.
 */
package kiv.communication

import kiv.command.Beginproofcmdparam

case class ContinueProofArgCommand(param: Beginproofcmdparam) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.ContinueProofArg(param)
}
