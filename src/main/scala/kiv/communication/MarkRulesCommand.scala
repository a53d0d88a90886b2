/*
 * Holds an id, and apply passes it to kiv.MarkRules and returns whatever that call yields.
 */
package kiv.communication

case class MarkRulesCommand(id: Int) extends Command with CosiCommand { def apply(kiv: KIVInterface) = kiv.MarkRules(id) }
