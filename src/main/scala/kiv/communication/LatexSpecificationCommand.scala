/*
 * Parameterless command that maps a KIVInterface to the result of kiv.LatexSpecification.
 */
package kiv.communication

case class LatexSpecificationCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.LatexSpecification
}
