/*
 * Parameterless command, also tagged SubproofCommand, that delegates to KIVInterface.Continue()
 * when applied.
 */
package kiv.communication

case class ContinueCommand() extends CosiCommand with SubproofCommand {def apply(kiv:KIVInterface) = kiv.Continue() }
