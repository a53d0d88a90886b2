/*
 * Passes its optional string list to NewReplaySomeProofs, and the no-argument constructor sends
 * None.
 */
package kiv.communication

case class NewReplaySomeProofsCommand(arg : Option[List[String]]) extends Command with CosiCommand {
  def this() = this(None)
  override def apply(kiv: KIVInterface) : KIVInterface = kiv.NewReplaySomeProofs(arg)
}
