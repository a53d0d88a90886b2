/*
 * Declares a field-free WaitableCommand with no members beyond what its traits supply.
 */
package kiv.communication

case class ErrorOkCommand() extends Command with WaitableCommand
