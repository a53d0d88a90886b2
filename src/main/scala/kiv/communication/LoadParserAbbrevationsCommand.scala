/*
 * A parameterless command whose apply forwards to KIVInterface.LoadParserAbbrevations and returns
 * its result.
 */
package kiv.communication

case class LoadParserAbbrevationsCommand()         			      extends Command with CosiCommand { def apply(kiv:KIVInterface) = kiv.LoadParserAbbrevations() }
