/*
 * A parameterless command whose apply forwards to the given KIVInterface's OverwriteSequentsFile
 * and returns its result.
 */
package kiv.communication

case class OverwriteSequentsFileCommand()                                                           extends Command with CosiCommand
                                                                                                    { def apply(kiv : KIVInterface) = kiv.OverwriteSequentsFile()}
