/*
 * Passes an optional Reusecompletecmdparam to BeginSomeProofs on the given interface; the
 * no-argument constructor supplies None.
 */
package kiv.communication

import kiv.command.Reusecompletecmdparam

case class BeginSomeProofsCommand(param: Option[Reusecompletecmdparam]) extends Command with CosiCommand {
  def this() = this(None)
  def apply(kiv: KIVInterface) = kiv.BeginSomeProofs(param)
}
