package kiv.communication

import kiv.project.Unitname

/**
 * Representation of jTreeCtrl_select_node command of CoSi.
 *
 */
case class SelectNodeCommand(unitname: Unitname) extends Command with WaitableCommand with CosiCommand {
  /**
   * Returns the interface unchanged, so selecting a node alters no KIV state.
   */
  override def apply(kiv: KIVInterface): KIVInterface = kiv
}
