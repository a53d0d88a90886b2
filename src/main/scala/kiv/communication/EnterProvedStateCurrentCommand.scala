/*
 * Stateless command; applying it calls EnterProvedStateCurrent, with the result type inferred from
 * that call.
 */
package kiv.communication

case class EnterProvedStateCurrentCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.EnterProvedStateCurrent()
}
