/*
 * A parameterless command whose apply forwards to KIVInterface.PrintShortLemmainfos and returns
 * its result.
 */
package kiv.communication

case class PrintShortLemmainfosCommand()         			      extends Command with CosiCommand { def apply(kiv:KIVInterface) = kiv.PrintShortLemmainfos() }
