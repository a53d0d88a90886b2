/*
 * A parameterless command forwarding to viewSpecTheorems, tagged both CosiCommand and
 * SubproofCommand.
 */
package kiv.communication

case class ViewSpecTheoremsCommand() extends Command with CosiCommand with SubproofCommand { def apply(kiv : KIVInterface) = kiv.viewSpecTheorems }
