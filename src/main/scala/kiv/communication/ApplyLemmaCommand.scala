/*
 * Holds one lemma name, passed unchanged to the interface's ApplyLemma call.
 */
package kiv.communication

case class ApplyLemmaCommand(name : String) extends Command with CosiCommand {
    def apply(kiv : KIVInterface) = kiv.ApplyLemma(name)
}
