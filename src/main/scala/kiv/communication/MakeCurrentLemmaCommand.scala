/*
 * Stateless command; apply hands back the interface produced by KIVInterface.MakeCurrentLemma.
 */
package kiv.communication

case class MakeCurrentLemmaCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.MakeCurrentLemma();
}
