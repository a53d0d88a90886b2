/*
 * Applying it calls kiv.ReplayTree with the id alone and holds no other state.
 */
package kiv.communication

case class ReplayTreeCommand(id: Int) extends Command with CosiCommand with SubproofCommand
{
  def apply(kiv: KIVInterface) = kiv.ReplayTree(id)
}
