/*
 * Applying it asks the interface to close the named unit.
 */
package kiv.communication

import kiv.project._

case class CloseUnitCommand(name: Unitname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CloseUnit(name)
}
