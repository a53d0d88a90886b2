/*
 * Field-free CosiCommand, not a SubproofCommand, whose apply returns kiv.PrintSymbolTable()'s
 * result.
 */
package kiv.communication

case class PrintSymbolTableCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) : KIVInterface = kiv.PrintSymbolTable()
}
