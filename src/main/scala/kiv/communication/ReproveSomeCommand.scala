/*
 * A parameterless command whose apply forwards to the given KIVInterface's ReproveSome and returns
 * its result.
 */
package kiv.communication

case class ReproveSomeCommand()                                                                     extends Command with CosiCommand
                                                                                                    { def apply(kiv : KIVInterface) = kiv.ReproveSome()}
