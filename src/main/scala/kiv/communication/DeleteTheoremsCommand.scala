/*
 * Forwards an optional list of theorem names, None from the no-argument constructor, to bulk
 * theorem deletion.
 */
package kiv.communication

case class DeleteTheoremsCommand(names: Option[List[String]]) extends Command with CosiCommand {
  def this() = this(None)
  override def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteTheorems(names)
}
