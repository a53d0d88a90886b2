/*
 * A parameterless command forwarding to viewSMTInfos, tagged both CosiCommand and SubproofCommand.
 */
package kiv.communication

case class ViewSMTInfosCommand() extends Command with CosiCommand with SubproofCommand { def apply(kiv : KIVInterface) = kiv.viewSMTInfos }
