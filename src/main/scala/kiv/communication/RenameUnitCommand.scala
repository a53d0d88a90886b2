/*
 * Command that forwards the original unit name and the optional new name, unchanged, to
 * renameUnit.
 */
package kiv.communication

import kiv.project.Unitname

case class RenameUnitCommand(originalName:Unitname, newName: Option[String]) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = kiv.renameUnit(originalName, newName)
}
