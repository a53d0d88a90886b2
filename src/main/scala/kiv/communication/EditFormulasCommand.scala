/*
 * Fieldless command whose apply forwards to the given KIVInterface's EditFormulas.
 */
package kiv.communication

case class EditFormulasCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.EditFormulas()
}
