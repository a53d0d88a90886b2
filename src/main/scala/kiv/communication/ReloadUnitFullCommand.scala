/*
 * Applying it forwards an optional unit name to the interface's full unit reload.
 */
package kiv.communication

import kiv.project._

case class ReloadUnitFullCommand(unitname: Option[Unitname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadUnitFull(unitname)
}
