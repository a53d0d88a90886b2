/*
 * A parameterless command object whose apply forwards to the given interface's CloseThisUnit call.
 */
package kiv.communication

case class CloseThisUnitCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.CloseThisUnit()
}
