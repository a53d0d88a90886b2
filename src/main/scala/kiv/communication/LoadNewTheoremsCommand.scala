/*
 * A command that, when applied to an interface, returns the result of its LoadNewTheorems member.
 */
package kiv.communication

case class LoadNewTheoremsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.LoadNewTheorems
}
