/*
 * Asks the open project to create an ASM renaming specification of one unit.
 */
package kiv.communication

import kiv.project.Specname

case class CreateASMRenamingSpecificationCommand(unitname: Specname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.CreateASMRenamingSpecification(unitname)
}
