/*
 * Passes the listed heuristic names to KIVInterface.WriteHeuristicsFile when applied.
 */
package kiv.communication

case class WriteHeuristicsFileCommand(heunames : List[String]) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv : KIVInterface) = kiv.WriteHeuristicsFile(heunames)
}
