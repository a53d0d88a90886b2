/*
 * Field-free CosiCommand and SubproofCommand whose apply returns whatever kiv.InitVerify()
 * returns.
 */
package kiv.communication

/** Subproof */

case class InitVerifyCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) : KIVInterface = kiv.InitVerify()
}
