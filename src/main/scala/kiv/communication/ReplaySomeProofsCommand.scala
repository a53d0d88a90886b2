/*
 * Passes an optional Reusecompletecmdparam to ReplaySomeProofs, and the no-argument constructor
 * supplies None.
 */
package kiv.communication

import kiv.command.Reusecompletecmdparam

case class ReplaySomeProofsCommand(val arg : Option[Reusecompletecmdparam]) extends Command with CosiCommand {
  def this() = this(None)
  override def apply(kiv: KIVInterface) : KIVInterface = kiv.ReplaySomeProofs(arg)
}
