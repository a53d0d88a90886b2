/*
 * Parameterless command, also tagged SubproofCommand, that returns kiv.viewStatistic's result.
 */
package kiv.communication

case class ViewStatisticCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewStatistic
}
