/*
 * A parameterless command forwarding to viewSpecifications, tagged only as CosiCommand, not
 * SubproofCommand.
 */
package kiv.communication

case class ViewSpecificationsCommand() extends Command with CosiCommand { def apply(kiv : KIVInterface) = kiv.viewSpecifications }
