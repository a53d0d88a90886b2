/*
 * Parameterless command that maps a KIVInterface to the result of kiv.LatexUsedProperties.
 */
package kiv.communication

case class LatexUsedPropertiesCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.LatexUsedProperties
}
