/*
 * Forwards a lemma, specification and instance name unchanged to the interface's ApplyHotLemma
 * call.
 */
package kiv.communication

case class ApplyHotLemmaCommand(lemname : String,specname : String, instname : String) extends Command with CosiCommand {
    def apply(kiv : KIVInterface) = kiv.ApplyHotLemma(lemname,specname, instname)
}
