/*
 * Command whose apply returns the result of KIVInterface.ReloadSpecification, carrying no fields.
 */
package kiv.communication

case class ReloadSpecificationCommand() extends Command with CosiCommand
{  
  def apply(kiv: KIVInterface): KIVInterface = kiv.ReloadSpecification
}
