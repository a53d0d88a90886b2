package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.{GlobalSig, MVentry}
import kiv.util.KivType

/* A meta variable for a whole parallel assignment. */
case class Parasgmv(override val parasgmvsym : Symbol) extends KivType with PatProg with MVentry {
  override def patparasgp = true
  def entrysym = parasgmvsym
  def typ : Type = GlobalSig.unit_type
}
