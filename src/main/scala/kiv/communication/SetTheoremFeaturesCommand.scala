/*
 * Passes a lemma name and its feature set, converted to a list, to KIV.
 */
package kiv.communication

case class SetTheoremFeaturesCommand(lemname: String, features: Set[String]) extends Command with CosiCommand {
  override def apply(kiv: KIVInterface) = kiv.SetTheoremFeatures(lemname, features.toList)
}
