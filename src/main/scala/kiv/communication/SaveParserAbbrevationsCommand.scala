/*
 * A parameterless command whose apply forwards to KIVInterface.SaveParserAbbrevations and returns
 * its result.
 */
package kiv.communication

case class SaveParserAbbrevationsCommand()         			      extends Command with CosiCommand { def apply(kiv:KIVInterface) = kiv.SaveParserAbbrevations() }
