/*
 * A stateless command whose apply returns the interface's CloseCurrentUnit result unchanged.
 */
package kiv.communication


case class CloseCurrentUnitCommand() extends Command with CosiCommand {
   def apply(kiv: KIVInterface): KIVInterface = kiv.CloseCurrentUnit
}
