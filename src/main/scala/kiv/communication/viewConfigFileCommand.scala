/*
 * A parameterless command that, applied to a KIVInterface, calls its viewConfigFile.
 */
package kiv.communication

case class viewConfigFileCommand() extends Command with CosiCommand with SubproofCommand          {def apply(kiv : KIVInterface) = kiv.viewConfigFile}
