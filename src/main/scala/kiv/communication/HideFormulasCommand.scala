/*
 * Parameterless command that, when applied, calls KIVInterface.HideFormulas and yields its result.
 */
package kiv.communication

case class HideFormulasCommand() extends CosiCommand {def apply(kiv:KIVInterface) = kiv.HideFormulas}
