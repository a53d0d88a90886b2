/*
 * Holds unit names, empty by default, and, when applied, hands them to the interface's
 * EnterProvedState.
 */
package kiv.communication

import kiv.project.Unitname

case class EnterProvedStateCommand(unitnames : List[Unitname] = Nil) extends Command with CosiCommand {
  def this(unitname : Unitname) = this(List(unitname))
  override def apply(kiv : KIVInterface) = kiv.EnterProvedState(unitnames)
}
