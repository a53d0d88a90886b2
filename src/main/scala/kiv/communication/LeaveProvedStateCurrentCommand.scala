/*
 * Applying this empty case class delegates directly to LeaveProvedStateCurrent on the interface.
 */
package kiv.communication

case class LeaveProvedStateCurrentCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.LeaveProvedStateCurrent()
}
