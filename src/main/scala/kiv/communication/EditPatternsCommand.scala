/*
 * Fieldless command; apply simply delegates to EditPatterns on the passed KIVInterface.
 */
package kiv.communication

case class EditPatternsCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.EditPatterns()
}
