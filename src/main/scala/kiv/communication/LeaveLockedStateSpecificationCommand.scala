/*
 * Command whose apply returns the result of KIVInterface.LeaveLockedStateSpecification, carrying
 * no fields.
 */
package kiv.communication

case class LeaveLockedStateSpecificationCommand() extends Command with CosiCommand
{  
  def apply(kiv: KIVInterface): KIVInterface = kiv.LeaveLockedStateSpecification
}
