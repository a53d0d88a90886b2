/*
 * Forwards a tree id to KIVInterface.CollapseTree and returns the interface it yields.
 */
package kiv.communication

case class CollapseTreeCommand(id:Int) extends CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.CollapseTree(id)
}
