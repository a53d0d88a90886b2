/*
 * Carries a list of specification names, passed unchanged to KIV's EnrichSpecification.
 */
package kiv.communication

import kiv.project.Specname

case class EnrichSpecificationCommand(unitnames :List[Specname]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface) = kiv.EnrichSpecification(unitnames)
}
