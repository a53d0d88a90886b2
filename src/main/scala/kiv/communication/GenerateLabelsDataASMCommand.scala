/*
 * A command that passes one unit name to GenerateLabelsDataASM and returns the resulting
 * interface.
 */
package kiv.communication

import kiv.project.Specname

case class GenerateLabelsDataASMCommand(unitname: Specname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.GenerateLabelsDataASM(unitname)
}
