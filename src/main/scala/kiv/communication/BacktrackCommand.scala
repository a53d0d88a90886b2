/*
 * A parameterless command, also tagged SubproofCommand, whose apply forwards to the given
 * KIVInterface's Backtrack.
 */
package kiv.communication

case class BacktrackCommand()                                                                       extends Command with CosiCommand with SubproofCommand
                                                                                                    { def apply(kiv : KIVInterface) = kiv.Backtrack()}
