/*
 * Command that forwards an optional name to KIVInterface.viewTheorem.
 */
package kiv.communication

case class ViewTheoremCommand(name: Option[String]) extends Command with CosiCommand with SubproofCommand {
  def this() = this(None)
  /**
   * Wraps a plain name in Some.
   */
  def this(name: String) = this(Some(name))

  def apply(kiv: KIVInterface): KIVInterface = kiv.viewTheorem(name)
}
