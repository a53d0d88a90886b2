/*
 * Wraps a constructor operation and its optional selectors, reading result sort and argument types
 * from the operation's type; any other type shape raises Brancherror.
 */
package kiv.smt

import kiv.expr._
import kiv.util._

case class Constructor(constrop : NumOp, selectors : Option[List[Op]])
{
  def sort = constrop.typ match {
    case Sorttype(s) => s
    case Funtype(_, Sorttype(sort)) => sort
    case _ => throw new Brancherror
  }
  def params = constrop.typ match {
    case Sorttype(_) => List()
    case Funtype(typelist, _) => typelist
    case _ => throw new Brancherror
  }
  def isConst = !constrop.typ.funtypep
}
