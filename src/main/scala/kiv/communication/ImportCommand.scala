/*
 * Applying forwards dir_sels unchanged to kiv.Import; the no-argument constructor supplies None.
 */
package kiv.communication

case class ImportCommand(dir_sels: Option[(String, List[String])]) extends Command with CosiCommand {
  def this() = this(None)

  override def apply(kiv: KIVInterface): KIVInterface = kiv.Import(dir_sels)
}
