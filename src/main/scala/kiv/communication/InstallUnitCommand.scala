/*
 * Carries one unit name and forwards it to the interface's single-unit install call when applied.
 */
package kiv.communication

import kiv.project.Unitname

/**
 * Installs the given unit.
 */
case class InstallUnitCommand(unitname: Unitname) extends Command with CosiCommand {
  /**
   * Returns the interface that InstallUnit yields, not the one passed in.
   */
  override def apply(kiv: KIVInterface): KIVInterface = kiv.InstallUnit(unitname)
}
