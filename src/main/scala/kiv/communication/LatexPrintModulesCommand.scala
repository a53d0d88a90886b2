/*
 * Applying this command forwards to kiv.latexPrintModules and returns the resulting interface.
 */
package kiv.communication

case class LatexPrintModulesCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.latexPrintModules
}
