/*
 * Command forwarding an optional theorem name to KIVInterface.Reprove when applied.
 */
package kiv.communication

case class ReproveCommand(theoremname: Option[String]) extends Command with CosiCommand {
  /**
   * Callers may omit the name, giving None, or pass a plain string, wrapped in Some.
   */
  def this() = this(None)
  def this(theoremname: String) = this(Some(theoremname))
  def apply(kiv : KIVInterface) = kiv.Reprove(theoremname)
}
