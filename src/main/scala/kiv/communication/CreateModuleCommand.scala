/*
 * A parameterless command object that, when applied, calls CreateModule on the given KIVInterface.
 */
package kiv.communication

case class CreateModuleCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.CreateModule()
}
