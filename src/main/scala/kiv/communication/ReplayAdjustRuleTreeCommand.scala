/*
 * Forwards the id and optional Treepath to KIVInterface.ReplayAdjustRuleTree; the one-argument
 * constructor sets the path to None.
 */
package kiv.communication

import kiv.proof.Treepath

case class ReplayAdjustRuleTreeCommand(id:Int, path:Option[Treepath]) extends CosiCommand with SubproofCommand {
  def this(id: Int) = this(id, None)
  def apply(kiv: KIVInterface): KIVInterface = kiv.ReplayAdjustRuleTree(id, path)
}
