/*
 * Applying this command calls ReloadUnit for one unit and returns the resulting interface.
 */
package kiv.communication

import kiv.project.Unitname

case class ReloadUnitCommand (unitname: Unitname) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadUnit(unitname)
}
