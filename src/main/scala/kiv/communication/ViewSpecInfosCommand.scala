/*
 * A parameterless command forwarding to viewSpecInfos, tagged both CosiCommand and
 * SubproofCommand.
 */
package kiv.communication

case class ViewSpecInfosCommand() extends Command with CosiCommand with SubproofCommand { def apply(kiv : KIVInterface) = kiv.viewSpecInfos }
