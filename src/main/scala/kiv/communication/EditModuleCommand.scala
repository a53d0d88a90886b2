/*
 * Parameterless command whose apply hands back the interface returned by editModule.
 */
package kiv.communication

case class EditModuleCommand() extends Command with CosiCommand with SubproofCommand {
     def apply(kiv: KIVInterface): KIVInterface = kiv.editModule()
  }
