/*
 * Command that forwards an optional theorem name to KIVInterface.viewDependencyGraph.
 */
package kiv.communication

case class ViewDependencyGraphCommand(theoremname: Option[String]) extends Command with CosiCommand with SubproofCommand {
  /**
   * The no-argument form passes None.
   */
  def this() = this(None)
  def this(theoremname: String) = this(Some(theoremname))

  def apply(kiv: KIVInterface): KIVInterface = kiv.viewDependencyGraph(theoremname)
}
