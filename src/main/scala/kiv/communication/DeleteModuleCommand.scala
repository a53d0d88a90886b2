/*
 * A parameterless command object that, when applied, calls DeleteModule on the given KIVInterface.
 */
package kiv.communication

case class DeleteModuleCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.DeleteModule() 
}
