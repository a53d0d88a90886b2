/*
 * A command that passes one unit name to InstantiateSpecification and returns the resulting
 * interface.
 */
package kiv.communication

import kiv.project.Specname

case class InstantiateSpecificationCommand(unitname: Specname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.InstantiateSpecification(unitname)
}
