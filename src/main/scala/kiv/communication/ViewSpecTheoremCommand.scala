/*
 * Forwards specname and name to KIVInterface.ViewSpecTheorem and returns the interface that call
 * yields.
 */
package kiv.communication

case class ViewSpecTheoremCommand(specname: String, name: String) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.ViewSpecTheorem(specname, name)
}
