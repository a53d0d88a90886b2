/*
 * Command whose apply opens an editor for name and returns the interface unchanged.
 */
package kiv.communication

import kiv.fileio.file

case class ChangeProofCommand(name: String) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = {
    file.openEditor(name)
    kiv
  }
}
