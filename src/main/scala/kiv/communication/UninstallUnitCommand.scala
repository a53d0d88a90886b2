/*
 * Carries one unit name and forwards it to the interface's single-unit uninstall call when
 * applied.
 */
package kiv.communication

import kiv.project.Unitname

/**
 * Uninstalls the given unit.
 */
case class UninstallUnitCommand(unitname: Unitname) extends Command with CosiCommand {
  /**
   * Returns the interface that UninstallUnit yields, not the one passed in.
   */
  override def apply(kiv: KIVInterface): KIVInterface = kiv.UninstallUnit(unitname)
}
