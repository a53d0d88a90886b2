/*
 * Parsed, still untyped constructor declaration: symbol, selectors, priority, comment and an
 * optional predicate with its own priority and comment.
 */
package kiv.parser

case class PreConstructorDef(constructorsym : AnySymAndLocation, preselectorlist : List[PreSelector], prioint : Int,
                             constructorcomment : StringAndLocation,
                             constructorprd : Option[(SymbolAndLocation, Int, StringAndLocation)])
{
  def pretypes = preselectorlist.map(_.pretype)
  def kivComments = {
    val comLocs = constructorcomment :: preselectorlist.map(_.selectorcomment) ::: constructorprd.map(_._3).toList
    // Order is constructor, selectors, predicate; comments at ZeroLocation are dropped.
    comLocs.filterNot(_.loc == ZeroLocation)
  }
}
