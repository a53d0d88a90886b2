/*
 * Carries no fields; applying it returns whatever KIVInterface.FileSave returns.
 */
package kiv.communication

case class FileSaveCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.FileSave();
}
