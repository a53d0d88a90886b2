/*
 * Declares a field-free ConfirmCommand; all instances are equal and it adds no members.
 */
package kiv.communication

case class ConfirmCancelCommand() extends Command with ConfirmCommand
