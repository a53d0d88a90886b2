/*
 * Declares a field-free ConfirmCommand; all instances are equal and it adds no members.
 */
package kiv.communication

case class ConfirmNoCommand() extends Command with ConfirmCommand
