/*
 * Turns heuristics on or off by handing its flag to KIVInterface.EnableHeuristics.
 */
package kiv.communication

case class EnableHeuristicsCommand(enable : Boolean) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv : KIVInterface) = kiv.EnableHeuristics(enable)
}
