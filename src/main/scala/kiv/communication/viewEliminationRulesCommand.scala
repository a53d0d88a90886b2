/*
 * A parameterless command that, applied to a KIVInterface, calls its viewEliminationRules.
 */
package kiv.communication

case class viewEliminationRulesCommand() extends Command with CosiCommand with SubproofCommand    {def apply(kiv : KIVInterface) = kiv.viewEliminationRules}
