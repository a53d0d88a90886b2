/*
 * Command that passes one unit name to modulePrint and returns the resulting interface.
 */
package kiv.communication

import kiv.project.Unitname

case class ModulePrintCommand(uname: Unitname) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = kiv.modulePrint(uname)
}
