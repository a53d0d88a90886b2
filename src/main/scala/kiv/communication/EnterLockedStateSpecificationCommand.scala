/*
 * Holds no state; apply invokes EnterLockedStateSpecification on the given KIVInterface instance.
 */
package kiv.communication

case class EnterLockedStateSpecificationCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.EnterLockedStateSpecification()
}
