/*
 * Applying this command forwards to kiv.latexPrintSpecifications and returns the resulting
 * interface.
 */
package kiv.communication

case class LatexPrintSpecificationsCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.latexPrintSpecifications
}
