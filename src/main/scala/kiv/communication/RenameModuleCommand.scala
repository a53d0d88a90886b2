/*
 * Parameterless command whose apply returns the interface that renameModule yields.
 */
package kiv.communication

case class RenameModuleCommand() extends Command with CosiCommand {
     def apply(kiv: KIVInterface): KIVInterface = kiv.renameModule()
  }
