/*
 * A parameterless command forwarding to viewOpHierarchy, tagged both CosiCommand and
 * SubproofCommand.
 */
package kiv.communication

case class ViewOpHierarchyCommand() extends Command with CosiCommand with SubproofCommand { def apply(kiv : KIVInterface) = kiv.viewOpHierarchy }
