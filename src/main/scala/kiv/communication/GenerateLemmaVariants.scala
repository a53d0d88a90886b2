/*
 * Forwards theoremname and varianttype to KIVInterface.generateLemmaVariants and returns the
 * interface that call yields.
 */
package kiv.communication

case class GenerateLemmaVariants(theoremname: String, varianttype: String) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.generateLemmaVariants(theoremname, varianttype)
}
