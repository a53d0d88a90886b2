/*
 * A command that hands one unit name to CreateReducedDataASMSpecification and returns the
 * resulting interface.
 */
package kiv.communication

import kiv.project.Specname

case class CreateReducedDataASMSpecificationCommand(unitname: Specname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateReducedDataASMSpecification(unitname)
}
