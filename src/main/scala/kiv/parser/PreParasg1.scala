/*
 * Parsed parallel assignment whose locations, labels and tokens concatenate those of each
 * assignment in list order.
 */
package kiv.parser

case class PreParasg1(patassignlist1 : List[PreAssign]) extends PreProg {
  override def locations = patassignlist1 flatMap (_.locations)
  def labelTokens = patassignlist1 flatMap (_.labelTokens)
  def progTokens = patassignlist1 flatMap (_.progTokens)
}
