/*
 * A stateless command whose apply returns the interface's SaveUnit result unchanged.
 */
package kiv.communication


case class SaveUnitCommand() extends Command with CosiCommand {
   def apply(kiv: KIVInterface): KIVInterface = kiv.SaveUnit
}
