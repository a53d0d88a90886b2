/*
 * A parameterless command forwarding to viewTheoremBases, tagged only as CosiCommand, not
 * SubproofCommand.
 */
package kiv.communication

case class ViewTheoremBasesCommand() extends Command with CosiCommand { def apply(kiv : KIVInterface) = kiv.viewTheoremBases }
