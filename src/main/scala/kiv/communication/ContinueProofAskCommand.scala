/*
 * A parameterless command whose apply forwards to the given KIVInterface's ContinueProofAsk and
 * returns its result.
 */
package kiv.communication

case class ContinueProofAskCommand()                                                                extends Command with CosiCommand
                                                                                                    { def apply(kiv : KIVInterface) = kiv.ContinueProofAsk()}
