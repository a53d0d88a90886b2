/*
 * Asks the open project to create a complex specification over the named units.
 */
package kiv.communication

import kiv.project.Specname

case class CreateComplexSpecificationCommand(usedUnitnames: List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateComplexSpecification(usedUnitnames)
}
