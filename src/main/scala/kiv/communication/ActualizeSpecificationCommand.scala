/*
 * Wraps a specification name so that applying it calls KIV's ActualizeSpecification operation.
 */
package kiv.communication

import kiv.project.Specname

case class ActualizeSpecificationCommand(unitname : Specname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface) = kiv.ActualizeSpecification(unitname)
}
