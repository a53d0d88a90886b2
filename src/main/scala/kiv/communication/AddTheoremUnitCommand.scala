/*
 * Command that forwards a unit name unchanged to AddTheoremUnit.
 */
package kiv.communication

import kiv.project.Unitname

case class AddTheoremUnitCommand(unitname: Unitname) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.AddTheoremUnit(unitname)
}
