/*
 * Argument-free command whose apply forwards straight to KIVInterface.MergeExternBase, returning
 * its result.
 */
package kiv.communication

case class MergeExternBaseCommand() extends CosiCommand {def apply(kiv:KIVInterface) = kiv.MergeExternBase}
