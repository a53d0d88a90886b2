/*
 * Command that passes one unit name to specificationPrint and returns the interface it yields.
 */
package kiv.communication

import kiv.project.Unitname

case class specificationPrintCommand(uname: Unitname) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = kiv.specificationPrint(uname)
}
