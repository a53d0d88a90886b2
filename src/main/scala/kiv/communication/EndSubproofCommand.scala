/*
 * Field-free CosiCommand and SubproofCommand whose apply returns whatever kiv.EndSubproof()
 * returns.
 */
package kiv.communication

case class EndSubproofCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) : KIVInterface = kiv.EndSubproof()
}
