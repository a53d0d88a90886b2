/*
 * Forwards lemma, specification and instance names unchanged, in that order, to the interface's
 * ViewSpecLemma call.
 */
package kiv.communication

case class ViewSpecLemmaCommand(lemname : String, specname : String, instname : String) extends Command with CosiCommand {
    def apply(kiv : KIVInterface) = kiv.ViewSpecLemma(lemname, specname, instname)
}
