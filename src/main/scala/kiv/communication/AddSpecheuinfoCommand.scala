/*
 * Argument-free command that calls AddSpecheuinfo and returns whatever interface that yields.
 */
package kiv.communication

case class AddSpecheuinfoCommand() extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = { kiv.AddSpecheuinfo() }
}
