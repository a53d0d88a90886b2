/*
 * Command wrapping a Reusecompletecmdparam, handed unchanged to KIVInterface.ReplaySomeState when
 * applied.
 */
package kiv.communication

import kiv.command.Reusecompletecmdparam

case class ReplaySomeStateCommand(arg : Reusecompletecmdparam) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.ReplaySomeState(arg)
}
