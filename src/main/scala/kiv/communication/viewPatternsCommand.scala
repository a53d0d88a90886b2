/*
 * A parameterless command that, applied to a KIVInterface, calls its viewPatterns.
 */
package kiv.communication

case class viewPatternsCommand() extends Command with CosiCommand with SubproofCommand             {def apply(kiv : KIVInterface) = kiv.viewPatterns}
