/*
 * Forwards an optional name to KIVInterface.viewProofinfo and returns the interface that call
 * yields.
 */
package kiv.communication

case class viewProofinfoCommand(name: Option[String]) extends Command with CosiCommand with SubproofCommand {
  def this() = this(None)
  def this(name: String) = this(Some(name))

  def apply(kiv: KIVInterface): KIVInterface = kiv.viewProofinfo(name)
}
