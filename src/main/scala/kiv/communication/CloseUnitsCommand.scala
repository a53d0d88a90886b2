/*
 * A stateless command whose apply returns the interface's CloseUnits result unchanged.
 */
package kiv.communication


case class CloseUnitsCommand() extends Command with CosiCommand {
   def apply(kiv: KIVInterface): KIVInterface = kiv.CloseUnits
}
