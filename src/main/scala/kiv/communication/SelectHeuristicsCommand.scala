/*
 * Forwards an optional selection, an optional flag plus heuristic names, to SelectHeuristics.
 */
package kiv.communication

case class SelectHeuristicsCommand(heunames : Option[(Option[Boolean], List[String])]) extends Command with CosiCommand with SubproofCommand {
  /**
   * The no-argument form selects None.
   */
  def this() = this(None)
  def apply(kiv : KIVInterface) = kiv.SelectHeuristics(heunames)
}
