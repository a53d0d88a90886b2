/*
 * Invalidates proofs in the open project; the no-argument constructor passes None instead of
 * names.
 */
package kiv.communication

case class NewInvalidateSomeProofsCommand(arg : Option[List[String]]) extends Command with CosiCommand {
  def this() = this(None)
  override def apply(kiv: KIVInterface) : KIVInterface = kiv.NewInvalidateSomeProofs(arg)
}
