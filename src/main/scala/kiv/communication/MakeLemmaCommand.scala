/*
 * Applying it calls kiv.MakeLemma with the id and the optional path-and-name pair, which defaults
 * to None.
 */
package kiv.communication

import kiv.proof.Treepath

case class MakeLemmaCommand(id: Int, path_name: Option[(Treepath, String)]) extends Command with CosiCommand
{
  def this(id: Int) = this(id, None)

  def apply(kiv: KIVInterface) = kiv.MakeLemma(id, path_name)
}
