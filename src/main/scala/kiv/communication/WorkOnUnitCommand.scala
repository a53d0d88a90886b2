/*
 * Command that forwards an optional unit to WorkOnUnit; the extra constructors supply None or
 * Some(name).
 */
package kiv.communication

import kiv.project.Unitname

case class WorkOnUnitCommand(unitname:Option[Unitname]) extends Command with CosiCommand {
  def this() = this(None)
  def this(unitname:Unitname) = this(Some(unitname))
  def apply(kiv : KIVInterface) : KIVInterface = kiv.WorkOnUnit(unitname)
}
