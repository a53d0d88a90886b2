/*
 * A stateless command whose apply returns the interface's moduleAdd result unchanged.
 */
package kiv.communication


case class ModuleAddCommand() extends Command with CosiCommand {
   def apply(kiv: KIVInterface): KIVInterface = kiv.moduleAdd
}
