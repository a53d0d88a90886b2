/*
 * Parameterless command that maps a KIVInterface to the result of kiv.LatexMegaStatistic.
 */
package kiv.communication

case class LatexMegaStatisticCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.LatexMegaStatistic
}
