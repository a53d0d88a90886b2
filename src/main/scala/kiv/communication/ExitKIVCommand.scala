/*
 * Field-free command with two apply overloads, one per interface type, each returning that
 * interface's ExitKIV() result.
 */
package kiv.communication

// Toplevel commands

case class ExitKIVCommand() extends Command with CosiCommand with ToplevelCommand {
  def apply(kiv: KIVToplevelInterface) : KIVToplevelInterface = kiv.ExitKIV()
  def apply(kiv: KIVInterface) : KIVInterface = kiv.ExitKIV()
}
