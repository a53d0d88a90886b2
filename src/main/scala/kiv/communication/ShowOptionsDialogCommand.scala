/*
 * A parameterless command whose apply forwards to the given KIVInterface's showOptionsDialog and
 * returns its result.
 */
package kiv.communication

case class ShowOptionsDialogCommand()                                                               extends Command with CosiCommand
                                                                                                    { def apply(kiv : KIVInterface) = kiv.showOptionsDialog()}
