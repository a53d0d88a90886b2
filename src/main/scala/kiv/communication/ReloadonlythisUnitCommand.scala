/*
 * Applying this command calls ReloadonlythisUnit for one unit and returns the resulting interface.
 */
package kiv.communication

import kiv.project.Unitname

case class ReloadonlythisUnitCommand (unitname: Unitname) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadonlythisUnit(unitname)
}
