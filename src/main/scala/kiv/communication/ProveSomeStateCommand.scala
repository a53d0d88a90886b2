/*
 * Hands its Reusecompletecmdparam to ProveSomeState and returns the interface that call produces.
 */
package kiv.communication

import kiv.command.Reusecompletecmdparam

case class ProveSomeStateCommand(val param : Reusecompletecmdparam) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface) : KIVInterface = kiv.ProveSomeState(param)
}
