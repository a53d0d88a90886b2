/*
 * A parameterless command whose apply forwards to the given KIVInterface's AddCutRulesAsk and
 * returns its result.
 */
package kiv.communication

case class AddCutRulesAskCommand()                                                                  extends Command with CosiCommand
                                                                                                    { def apply(kiv : KIVInterface) = kiv.AddCutRulesAsk()}
