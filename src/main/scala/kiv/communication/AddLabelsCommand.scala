/*
 * Carries an optional string, None by default, and passes it unchanged to AddLabels on the given
 * KIVInterface.
 */
package kiv.communication

case class AddLabelsCommand(optlemname: Option[String] = None) extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.AddLabels(optlemname)
}
