/*
 * Fieldless command whose apply returns whatever viewTheorembase yields on the KIVInterface.
 */
package kiv.communication

case class ViewTheorembaseCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewTheorembase()
}
