/*
 * Command carrying a sequent and nested commands, both passed to the interface's BeginSubproof
 * when applied.
 */
package kiv.communication

import kiv.proof.Seq

case class BeginSubproofCommand(seq: Seq, commandlist: List[CosiCommand]) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv : KIVInterface) = kiv.BeginSubproof(seq, commandlist)
}
