/*
 * Holds unit names, empty by default, and, when applied, hands them to the interface's
 * LeaveProvedState.
 */
package kiv.communication

import kiv.project.Unitname

case class LeaveProvedStateCommand(unitnames : List[Unitname] = Nil) extends Command with CosiCommand {
  def this(unitname : Unitname) = this(List(unitname))
  override def apply(kiv : KIVInterface) = kiv.LeaveProvedState(unitnames)
}
