/*
 * A parameterless command object that, when applied, calls WorkOnSpecification on the given
 * KIVInterface.
 */
package kiv.communication

case class WorkOnSpecificationCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.WorkOnSpecification() 
}
