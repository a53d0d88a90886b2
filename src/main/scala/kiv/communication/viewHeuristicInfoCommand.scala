/*
 * A parameterless command that, applied to a KIVInterface, calls its viewHeuristicInfo.
 */
package kiv.communication

case class viewHeuristicInfoCommand() extends Command with CosiCommand with SubproofCommand        {def apply(kiv : KIVInterface) = kiv.viewHeuristicInfo}
