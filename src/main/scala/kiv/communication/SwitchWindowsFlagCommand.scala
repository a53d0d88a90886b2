/*
 * A command with no arguments that calls SwitchWindowsFlag on the KIV interface when applied.
 */
package kiv.communication

case class SwitchWindowsFlagCommand() extends Command with CosiCommand{
  def apply(kiv: KIVInterface) = kiv.SwitchWindowsFlag
}
