/*
 * A parameterless command that, applied to a KIVInterface, calls its viewUsedSimprules.
 */
package kiv.communication

case class viewUsedSimprulesCommand() extends Command with CosiCommand with SubproofCommand       {def apply(kiv : KIVInterface) = kiv.viewUsedSimprules}
