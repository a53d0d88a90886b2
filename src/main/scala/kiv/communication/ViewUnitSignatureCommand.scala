/*
 * Applying this command forwards the unit name to KIV's ViewSignature operation.
 */
package kiv.communication

import kiv.project.Unitname

case class ViewUnitSignatureCommand(unitname : Unitname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface) = kiv.ViewSignature(unitname)
}
