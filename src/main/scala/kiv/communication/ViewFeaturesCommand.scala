/*
 * Argument-free command whose apply forwards to KIVInterface.ViewFeatures(), returning its result.
 */
package kiv.communication

case class ViewFeaturesCommand() extends CosiCommand {def apply(kiv:KIVInterface) = kiv.ViewFeatures()}
