/*
 * Asks the open project to create a generic data specification over the named units.
 */
package kiv.communication

import kiv.project.Specname

case class CreateGenericDataSpecificationCommand(usedUnitnames: List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateGenericDataSpecification(usedUnitnames)
}
