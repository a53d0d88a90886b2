/*
 * A parameterless command object that, when applied, calls WorkOnModule on the given KIVInterface.
 */
package kiv.communication

case class WorkOnModuleCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.WorkOnModule() 
}
