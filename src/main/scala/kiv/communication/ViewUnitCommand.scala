/*
 * Applying this command forwards the unit name to KIV's ViewUnit operation.
 */
package kiv.communication

import kiv.project.Unitname

//Unit commands
case class ViewUnitCommand(unitname : Unitname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface) = kiv.ViewUnit(unitname)
}
