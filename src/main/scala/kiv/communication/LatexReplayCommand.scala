/*
 * A parameterless command whose apply forwards to KIVInterface.LatexReplay and returns that call's
 * result.
 */
package kiv.communication

case class LatexReplayCommand()         			      extends Command with CosiCommand { def apply(kiv:KIVInterface) = kiv.LatexReplay() }
