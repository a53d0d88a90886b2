/*
 * A command that passes one unit name to ReduceDataASM and returns the resulting interface.
 */
package kiv.communication

import kiv.project.Specname

case class ReduceDataASMCommand(unitname: Specname) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.ReduceDataASM(unitname)
}
