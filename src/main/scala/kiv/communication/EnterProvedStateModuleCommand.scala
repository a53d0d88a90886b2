/*
 * Command that, when applied to a KIVInterface, runs EnterProvedStateModule on it.
 */
package kiv.communication

case class EnterProvedStateModuleCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.EnterProvedStateModule()
}
