/*
 * Command value whose apply forwards to KIVInterface.EnterLockedStateModule and returns its
 * result.
 */
package kiv.communication

case class EnterLockedStateModuleCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.EnterLockedStateModule()
}
