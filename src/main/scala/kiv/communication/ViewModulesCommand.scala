/*
 * A parameterless command whose apply forwards to viewModules, tagged only as CosiCommand.
 */
package kiv.communication

case class ViewModulesCommand() extends Command with CosiCommand { def apply(kiv : KIVInterface) = kiv.viewModules }
