/*
 * Applying it calls kiv.ReplayProof with the name and the optional heu_names list, which is None
 * when omitted.
 */
package kiv.communication

case class ReplayProofCommand(name: String, heu_names: Option[List[String]]) extends Command with CosiCommand
{
  def this(name: String) = this(name, None)

  def apply(kiv: KIVInterface) = kiv.ReplayProof(name, heu_names)
}
