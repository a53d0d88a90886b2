/*
 * Meta-variable in place of a handler list: contributes no tokens, is named by its entry symbol at
 * loc, and reports itself.
 */
package kiv.parser

import kiv.mvmatch._

case class PreEhlmv(ehlmv: Ehlmv, loc: Location) extends PreEhl with PreMetaVariable
{
  def labelTokens: List[PreLabelToken] = List()
  def progTokens: List[StringAndLocation] = List()

  def nameloc = StringAndLocation(ehlmv.entrysym.name, loc)
  def getAllMetaVars: List[PreMetaVariable] = List(this)
}
