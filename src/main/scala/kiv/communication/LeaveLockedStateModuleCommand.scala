/*
 * Command whose apply returns the result of KIVInterface.LeaveLockedStateModule, carrying no
 * fields.
 */
package kiv.communication

case class LeaveLockedStateModuleCommand() extends Command with CosiCommand
{  
  def apply(kiv: KIVInterface): KIVInterface = kiv.LeaveLockedStateModule
}
