/*
 * Parsed parallel assignment with a middle part; its locations, labels and tokens come only from
 * the two assignment lists, first list before second.
 */
package kiv.parser

case class PreParasg3(patassignlist1 : List[PreAssign], parasgmv : PreParasgmv, patassignlist2 : List[PreAssign]) extends PreProg {
  override def locations = (patassignlist1:::patassignlist2) flatMap (_.locations)
  def labelTokens = (patassignlist1:::patassignlist2) flatMap (_.labelTokens)
  def progTokens = (patassignlist1:::patassignlist2) flatMap (_.progTokens) 
}
