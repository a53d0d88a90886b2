/*
 * Command that applies editUnit to one unit and returns the interface it yields.
 */
package kiv.communication

import kiv.project.Unitname

case class EditUnitCommand(unit:Unitname) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = kiv.editUnit(unit)
}
