/*
 * Parameterless command that maps a KIVInterface to the result of kiv.latexPrintSymbolTable.
 */
package kiv.communication

case class LatexPrintSymbolTableCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.latexPrintSymbolTable
}
