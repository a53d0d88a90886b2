/*
 * Passes its unit names, empty by default, to UninstallSpecifications and returns the interface
 * that call yields.
 */
package kiv.communication

import kiv.project.Unitname

case class UninstallSpecificationsCommand (unitnames  : List[Unitname] = List()) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.UninstallSpecifications(unitnames)
}
