/*
 * A parameterless command forwarding to viewSpecification, tagged both CosiCommand and
 * SubproofCommand.
 */
package kiv.communication

case class ViewSpecificationCommand() extends Command with CosiCommand with SubproofCommand { def apply(kiv : KIVInterface) = kiv.viewSpecification }
