/*
 * Renames a theorem and returns the KIVInterface that renameTheorem yields.
 */
package kiv.communication

case class RenameTheoremCommand(oldName: String, newName: String) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.renameTheorem(oldName, newName)
}
