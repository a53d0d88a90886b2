/*
 * Command whose apply returns the result of KIVInterface.LeaveLockedStateCurrent, carrying no
 * fields.
 */
package kiv.communication

case class LeaveLockedStateCurrentCommand() extends Command with CosiCommand
{  
  def apply(kiv: KIVInterface): KIVInterface = kiv.LeaveLockedStateCurrent
}
