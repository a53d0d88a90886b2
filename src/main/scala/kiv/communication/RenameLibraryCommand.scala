/*
 * Command that hands a whole list of unit names to renameLibrary in one call.
 */
package kiv.communication

import kiv.project.Unitname

case class RenameLibraryCommand(unitNames:List[Unitname]) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = kiv.renameLibrary(unitNames)
}
