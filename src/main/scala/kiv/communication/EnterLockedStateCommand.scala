package kiv.communication

import kiv.project.Unitname

/**
 * Makes the interface enter the locked state for the given units.
 */
case class EnterLockedStateCommand(unitnames: List[Unitname] = Nil) extends Command with CosiCommand {
  def this(unitname:Unitname) = this(List(unitname))
  
  /**
   * Returns the interface that EnterLockedState yields, not the argument kiv.
   */
  override def apply(kiv: KIVInterface): KIVInterface = kiv.EnterLockedState(unitnames)
}
