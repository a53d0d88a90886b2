/*
 * Parameterless command that maps a KIVInterface to the result of kiv.LatexTheorems.
 */
package kiv.communication

case class LatexTheoremsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.LatexTheorems
}
