/*
 * A parameterless command forwarding to viewSMTTheorems, tagged both CosiCommand and
 * SubproofCommand.
 */
package kiv.communication

case class ViewSMTTheoremsCommand() extends Command with CosiCommand with SubproofCommand { def apply(kiv : KIVInterface) = kiv.viewSMTTheorems }
