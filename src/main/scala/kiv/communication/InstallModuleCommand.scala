/*
 * Command whose apply hands KIVInterface to InstallModule and returns that method's result.
 */
package kiv.communication

case class InstallModuleCommand() extends Command with CosiCommand
{  
  def apply(kiv: KIVInterface): KIVInterface = kiv.InstallModule
}
