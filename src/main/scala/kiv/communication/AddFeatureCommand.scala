/*
 * Argument-free command whose apply simply delegates to KIVInterface.AddFeature and returns its
 * result.
 */
package kiv.communication

case class AddFeatureCommand() extends CosiCommand {def apply(kiv:KIVInterface) = kiv.AddFeature}
