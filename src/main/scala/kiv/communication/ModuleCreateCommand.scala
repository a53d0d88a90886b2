/*
 * Parameterless command whose apply returns the interface that moduleCreate yields.
 */
package kiv.communication

case class ModuleCreateCommand() extends Command with CosiCommand {
     def apply(kiv: KIVInterface): KIVInterface = kiv.moduleCreate()
  }
