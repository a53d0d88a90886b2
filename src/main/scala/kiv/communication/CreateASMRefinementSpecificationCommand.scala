/*
 * Asks the open project to create an ASM refinement specification over the named units.
 */
package kiv.communication

import kiv.project.Specname

case class CreateASMRefinementSpecificationCommand(usedUnitnames: List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateASMRefinementSpecification(usedUnitnames)
}
