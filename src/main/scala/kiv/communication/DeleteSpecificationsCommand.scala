/*
 * Passes its unit names, empty by default, to DeleteSpecifications and returns the interface that
 * call yields.
 */
package kiv.communication

import kiv.project.Unitname

case class DeleteSpecificationsCommand(unitnames: List[Unitname] = List()) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteSpecifications(unitnames)
}
