/*
 * Applying this command forwards to kiv.AddUnits and returns the interface it yields.
 */
package kiv.communication

case class AddUnitsCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.AddUnits
}
