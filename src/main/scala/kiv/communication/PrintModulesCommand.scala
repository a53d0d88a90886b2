/*
 * A parameterless command whose apply forwards to KIVInterface.PrintModules and returns that
 * call's result.
 */
package kiv.communication

case class PrintModulesCommand()         			      extends Command with CosiCommand { def apply(kiv:KIVInterface) = kiv.PrintModules() }
