/*
 * Parameterless command that maps a KIVInterface to the result of kiv.latexPrintShortLemmaInfos.
 */
package kiv.communication

case class LatexPrintShortLemmaInfosCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.latexPrintShortLemmaInfos
}
