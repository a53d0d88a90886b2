/*
 * Passes an optional name to CopyTheorem; the auxiliary constructors give None or wrap a plain
 * string in Some.
 */
package kiv.communication

case class CopyTheoremCommand(name: Option[String]) extends Command with CosiCommand {
  def this() = this(None)

  def this(name: String) = this(Some(name))

  def apply(kiv: KIVInterface) = kiv.CopyTheorem(name)
}
