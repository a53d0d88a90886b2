/*
 * Parameterless command whose apply returns the interface that EditThisSpecification yields.
 */
package kiv.communication

case class EditThisSpecificationCommand() extends Command with CosiCommand with SubproofCommand {
     def apply(kiv: KIVInterface): KIVInterface = kiv.EditThisSpecification
  }
