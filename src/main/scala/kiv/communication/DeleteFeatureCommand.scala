/*
 * Argument-free command whose apply just forwards to KIVInterface.DeleteFeature, returning its
 * result.
 */
package kiv.communication

case class DeleteFeatureCommand() extends CosiCommand {def apply(kiv:KIVInterface) = kiv.DeleteFeature}
