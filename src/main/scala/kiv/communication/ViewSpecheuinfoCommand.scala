/*
 * Delegates to ViewSpecheuinfo; unlike its neighbours, it does not mix in SubproofCommand.
 */
package kiv.communication

case class ViewSpecheuinfoCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.ViewSpecheuinfo()
}
