/*
 * A parameterless command that, applied to a KIVInterface, calls its viewDependencyList.
 */
package kiv.communication

case class viewDependencyListCommand() extends Command with CosiCommand with SubproofCommand      {def apply(kiv : KIVInterface) = kiv.viewDependencyList}
