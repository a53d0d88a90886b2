/*
 * Command whose apply returns the result of KIVInterface.ReloadModule, carrying no fields.
 */
package kiv.communication

case class ReloadModuleCommand() extends Command with CosiCommand
{  
  def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadModule
}
