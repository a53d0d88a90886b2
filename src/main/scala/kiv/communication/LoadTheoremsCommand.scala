/*
 * A command that, when applied to an interface, returns the result of its LoadTheorems member.
 */
package kiv.communication

case class LoadTheoremsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.LoadTheorems
}
