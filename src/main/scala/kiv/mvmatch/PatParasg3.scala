package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* assignments, a meta variable for more assignments, assignments */
case class PatParasg3(override val patassignlist1 : List[PatAssign], override val parasgmv : Parasgmv, override val patassignlist2 : List[PatAssign]) extends KivType with PatProg {
  override def patparasg3p = true
  def typ : Type = GlobalSig.unit_type
}
