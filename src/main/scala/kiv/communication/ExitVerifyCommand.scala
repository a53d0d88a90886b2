/*
 * Field-free CosiCommand and SubproofCommand whose apply returns whatever kiv.ExitVerify()
 * returns.
 */
package kiv.communication

case class ExitVerifyCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) : KIVInterface = kiv.ExitVerify()
}
