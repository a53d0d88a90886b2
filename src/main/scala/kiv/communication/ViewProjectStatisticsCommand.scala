/*
 * Parameterless command that maps a KIVInterface to the result of kiv.viewProjectStatistics.
 */
package kiv.communication

case class ViewProjectStatisticsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewProjectStatistics
}
