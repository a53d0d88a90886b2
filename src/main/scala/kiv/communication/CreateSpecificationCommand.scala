/*
 * A parameterless command object that, when applied, calls CreateSpecification on the given
 * KIVInterface.
 */
package kiv.communication

case class CreateSpecificationCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.CreateSpecification() 
}
