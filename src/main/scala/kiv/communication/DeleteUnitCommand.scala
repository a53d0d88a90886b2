/*
 * Applying this command calls DeleteUnit for one unit and returns the resulting interface.
 */
package kiv.communication

import kiv.project.Unitname

case class DeleteUnitCommand (unitname: Unitname) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteUnit(unitname)
}
