/*
 * Command whose apply returns the result of KIVInterface.UninstallModule, carrying no fields.
 */
package kiv.communication

case class UninstallModuleCommand() extends Command with CosiCommand
{  
  def apply(kiv: KIVInterface): KIVInterface = kiv.UninstallModule
}
