/*
 * Forwards dontrecycle to the interface's ShowCurrentTree call; the no-argument constructor sets
 * it to false.
 */
package kiv.communication

case class ShowCurrentTreeCommand(dontrecycle: Boolean) extends Command with CosiCommand with SubproofCommand {
  def this() = this(false)
    def apply(kiv : KIVInterface) = kiv.ShowCurrentTree(dontrecycle)
}
