/*
 * Packages one call on KIVInterface as a command value; apply simply delegates to
 * EnterLockedStateCurrent.
 */
package kiv.communication

case class EnterLockedStateCurrentCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.EnterLockedStateCurrent()
}
