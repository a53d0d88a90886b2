/*
 * Passes its optional string list to NewDeleteSomeProofs and returns the interface that call
 * yields.
 */
package kiv.communication

case class NewDeleteSomeProofsCommand(arg : Option[List[String]]) extends Command with CosiCommand {
  def this() = this(None)
  override def apply(kiv: KIVInterface) : KIVInterface = kiv.NewDeleteSomeProofs(arg)
}
