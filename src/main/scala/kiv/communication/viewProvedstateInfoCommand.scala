/*
 * Unlike viewExternProofCommand, this one omits SubproofCommand; apply calls viewProvedstateInfo.
 */
package kiv.communication

case class viewProvedstateInfoCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.viewProvedstateInfo();
}
