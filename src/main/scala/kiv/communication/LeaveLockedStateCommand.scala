package kiv.communication

import kiv.project.Unitname

/**
 * Makes the interface leave the locked state for the given units.
 */
case class LeaveLockedStateCommand(unitnames: List[Unitname] = Nil) extends Command with CosiCommand {
  /**
   * Single-unit form, the same as passing a one-element list.
   */
  def this(unitname:Unitname) = this(List(unitname))
  
  override def apply(kiv: KIVInterface): KIVInterface = kiv.LeaveLockedState(unitnames)
}
