/*
 * Gives implementers a source location plus yytext and yylength accessors.
 */
package kiv.parser

trait WithSourceInfo {
  def location: Location
  def yytext(): String
  def yylength(): Int
}
