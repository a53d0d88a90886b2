/*
 * Wraps an optional unit name and, when applied, passes it to the interface's CopySpecification
 * call; the no-argument form passes None.
 */
package kiv.communication

import kiv.project.Unitname

case class CopySpecificationCommand(unitname : Option[Unitname]) extends Command with CosiCommand {
  def this() = this(None)
  def this(unitname : Unitname) = this(Some(unitname))
  override def apply(kiv : KIVInterface) = kiv.CopySpecification(unitname)
}
