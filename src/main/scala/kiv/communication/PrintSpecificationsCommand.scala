/*
 * A parameterless command whose apply forwards to KIVInterface.PrintSpecifications and returns
 * that call's result.
 */
package kiv.communication

case class PrintSpecificationsCommand()         			      extends Command with CosiCommand { def apply(kiv:KIVInterface) = kiv.PrintSpecifications() }
