/*
 * Argument-free command, also a SubproofCommand, that calls ReadHeuristicsFile and returns its
 * interface.
 */
package kiv.communication

case class ReadHeuristicsFileCommand() extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv: KIVInterface): KIVInterface = { kiv.ReadHeuristicsFile() }
}
