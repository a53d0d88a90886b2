/*
 * A command that hands its list of used unit names to CreateDataSpecification and returns the
 * interface it yields.
 */
package kiv.communication

import kiv.project.Specname

case class CreateDataSpecificationCommand(usedUnitnames: List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateDataSpecification(usedUnitnames)
}
