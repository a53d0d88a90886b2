/*
 * Argument-free command that calls DeleteSpecheuinfo and returns whatever interface that yields.
 */
package kiv.communication

case class DeleteSpecheuinfoCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = { kiv.DeleteSpecheuinfo() }
}
