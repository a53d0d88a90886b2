/*
 * Parsed handler list: every query concatenates the per-handler results in list order, so an empty
 * list yields empty lists.
 */
package kiv.parser

case class PreEhl1(handlers: List[PreExceptionHandler]) extends PreEhl
{
  override def locations = handlers.flatMap(_.locations)

  override def getAllPreExprs = handlers.flatMap(_.getAllPreExprs)
  def getAllMetaVars = getAllPreExprs.flatMap(_.getAllMetaVars)

  override def labelTokens = handlers.flatMap(_.labelTokens)
  override def progTokens = handlers.flatMap(_.progTokens)
}
