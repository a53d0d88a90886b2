/*
 * Command whose apply returns the result of KIVInterface.PrintModule, carrying no fields.
 */
package kiv.communication

case class PrintModuleCommand() extends Command with CosiCommand
{  
  def apply(kiv: KIVInterface): KIVInterface = kiv.PrintModule
}
