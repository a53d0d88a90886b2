/*
 * Parameterless command whose apply returns the interface that EditSpecification yields.
 */
package kiv.communication

case class EditSpecificationCommand() extends Command with CosiCommand with SubproofCommand {
     def apply(kiv: KIVInterface): KIVInterface = kiv.EditSpecification
  }
