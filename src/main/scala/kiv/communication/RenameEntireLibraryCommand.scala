/*
 * Parameterless command whose apply returns the interface that renameEntireLibrary yields.
 */
package kiv.communication

case class RenameEntireLibraryCommand() extends Command with CosiCommand {
     def apply(kiv: KIVInterface): KIVInterface = kiv.renameEntireLibrary()
  }
