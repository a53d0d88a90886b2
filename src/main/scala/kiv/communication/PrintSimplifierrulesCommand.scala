/*
 * Parameterless command, also a SubproofCommand, that delegates to
 * KIVInterface.PrintSimplifierrules when applied.
 */
package kiv.communication

case class PrintSimplifierrulesCommand() extends CosiCommand with SubproofCommand {def apply(kiv:KIVInterface) = kiv.PrintSimplifierrules}
