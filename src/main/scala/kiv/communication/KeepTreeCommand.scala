/*
 * Passes a tree id and keep flag to KIVInterface.KeepTree and returns its result.
 */
package kiv.communication

case class KeepTreeCommand(id: Int, keep: Boolean) extends CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface =
    kiv.KeepTree(id, keep)

}
