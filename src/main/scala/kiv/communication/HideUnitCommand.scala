/*
 * Holds one unit name, and applying the command asks KIV to hide that unit.
 */
package kiv.communication

import kiv.project.Unitname

case class HideUnitCommand(unitname : Unitname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface) = kiv.hideUnit(unitname)
}
