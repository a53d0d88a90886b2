/*
 * Declares the program, label and keyword token lists that a parsed unit exposes.
 */
package kiv.parser

trait ExtractTokens {
  def progTokens: List[StringAndLocation]
  def labelTokens: List[PreLabelToken]
  def keywordTokens: List[StringAndLocation]
}
