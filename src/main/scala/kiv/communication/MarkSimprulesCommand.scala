/*
 * Holds an id, and apply passes it to kiv.MarkSimprules and returns whatever that call yields.
 */
package kiv.communication

case class MarkSimprulesCommand(id: Int) extends Command with CosiCommand { def apply(kiv: KIVInterface) = kiv.MarkSimprules(id) }
