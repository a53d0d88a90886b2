/*
 * A parameterless command that, applied to a KIVInterface, calls its viewUsedSpecTheorems.
 */
package kiv.communication

case class viewUsedSpecTheoremsCommand() extends Command with CosiCommand with SubproofCommand     {def apply(kiv : KIVInterface) = kiv.viewUsedSpecTheorems}
