/*
 * Wraps LeaveProvedStateModule as a command; instances carry no fields, so all are equal.
 */
package kiv.communication

case class LeaveProvedStateModuleCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.LeaveProvedStateModule()
}
