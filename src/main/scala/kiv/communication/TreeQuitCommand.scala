/*
 * Forwards a tree id to KIVInterface.QuitTree and returns the interface it yields.
 */
package kiv.communication

case class TreeQuitCommand(id:Int) extends CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.QuitTree(id)
}
