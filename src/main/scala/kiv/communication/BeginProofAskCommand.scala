/*
 * A parameterless command whose apply forwards to the given KIVInterface's BeginProofAsk and
 * returns its result.
 */
package kiv.communication

case class BeginProofAskCommand()                                                                   extends Command with CosiCommand
                                                                                                    { def apply(kiv : KIVInterface) = kiv.BeginProofAsk()}
