/*
 * A command that passes one unit name to GenerateAssertionsDataASM and returns the resulting
 * interface.
 */
package kiv.communication

import kiv.project.Specname

case class GenerateAssertionsDataASMCommand(unitname: Specname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.GenerateAssertionsDataASM(unitname)
}
