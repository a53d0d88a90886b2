/*
 * Command forwarding an optional proof name to KIVInterface.ExportProof when applied.
 */
package kiv.communication

case class ExportProofCommand(name: Option[String]) extends Command with CosiCommand {
  /**
   * The no-argument form sends None as the name.
   */
  def this() = this(None)
  def this(name : String) = this(Some(name))
  def apply(kiv : KIVInterface) = kiv.ExportProof(name)
}
