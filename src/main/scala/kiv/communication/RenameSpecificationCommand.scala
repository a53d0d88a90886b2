/*
 * Parameterless command whose apply returns the interface that renameSpecification yields.
 */
package kiv.communication

case class RenameSpecificationCommand() extends Command with CosiCommand {
     def apply(kiv: KIVInterface): KIVInterface = kiv.renameSpecification()
  }
