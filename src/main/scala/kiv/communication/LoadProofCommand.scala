/*
 * Command forwarding an optional theorem name to KIVInterface.LoadProof when applied.
 */
package kiv.communication

case class LoadProofCommand(theoremname: Option[String]) extends Command with CosiCommand {
  /**
   * These auxiliary constructors let callers give no name (None) or a bare name (Some).
   */
  def this() = this(None)
  def this(theoremname: String) = this(Some(theoremname))
  def apply(kiv : KIVInterface) = kiv.LoadProof(theoremname)
}
