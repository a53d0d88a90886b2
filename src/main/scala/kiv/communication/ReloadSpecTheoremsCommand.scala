/*
 * Argument-free command, mixed with SubproofCommand, whose apply calls
 * KIVInterface.ReloadSpecTheorems.
 */
package kiv.communication

case class ReloadSpecTheoremsCommand() extends CosiCommand with SubproofCommand {def apply(kiv:KIVInterface) = kiv.ReloadSpecTheorems}
