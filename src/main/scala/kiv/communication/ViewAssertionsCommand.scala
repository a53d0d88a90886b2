/*
 * A parameterless command whose apply forwards to KIVInterface.ViewAssertions and returns that
 * call's result.
 */
package kiv.communication

case class ViewAssertionsCommand()         			      extends Command with CosiCommand { def apply(kiv:KIVInterface) = kiv.ViewAssertions() }
