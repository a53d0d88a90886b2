/*
 * Carries four flags choosing what the HTML export includes and, when applied, forwards them in
 * this same order to ExportProjectHTML.
 */
package kiv.communication

case class ExportProjectHTMLCommand(includeTheoremBases : Boolean, includeSymbols : Boolean, includeStatistics : Boolean, includeProofs : Boolean) extends Command with CosiCommand {
   override def apply(kiv : KIVInterface) = kiv.ExportProjectHTML(includeTheoremBases, includeSymbols, includeStatistics, includeProofs)
}
