package kiv.rewrite

import kiv.expr.{TyCo, TyOv}
import kiv.util.KivType

/**
 * A node of the discrimination net of the rewrite rules (Mterm): the rules that end here
 * (Simplcont), the net for the next argument (Mtermcont), both (Bothcont), or, for a polymorphic
 * operation, the continuations by the instance of its type (Mtypecont: by type constructor, or by
 * type variable with its first-occurrence flag).
 */
abstract class Cont extends KivType with MtermFctCont {
  def emptycontp: Boolean
  def mtypecontp: Boolean = false
}

case class Simplcont(simpllist: List[Anysimpl]) extends Cont {
  def emptycontp: Boolean = simpllist.isEmpty
}

case class Mtermcont(mterm: Mterm) extends Cont {
  def emptycontp: Boolean = mterm.emptymtermp
}

case class Bothcont(simpllist: List[Anysimpl], mterm: Mterm) extends Cont {
  def emptycontp: Boolean = simpllist.isEmpty && mterm.emptymtermp
}

case class Mtypecont(tycopart: Map[TyCo, Cont], tyovpart: List[((TyOv, Boolean), Cont)]) extends Cont {
  def emptycontp: Boolean = tycopart.isEmpty && tyovpart.isEmpty
  override def mtypecontp: Boolean = true
}
