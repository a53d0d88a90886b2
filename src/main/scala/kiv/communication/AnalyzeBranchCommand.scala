/*
 * A parameterless command whose apply forwards to the given KIVInterface's AnalyzeBranch and
 * returns its result.
 */
package kiv.communication

case class AnalyzeBranchCommand()                                                                   extends Command with CosiCommand
                                                                                                    { def apply(kiv : KIVInterface) = kiv.AnalyzeBranch()}
