/*
 * Command value whose apply just calls LeaveProvedStateSpecification on the supplied KIVInterface.
 */
package kiv.communication

case class LeaveProvedStateSpecificationCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.LeaveProvedStateSpecification()
}
