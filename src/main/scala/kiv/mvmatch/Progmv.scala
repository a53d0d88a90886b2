package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.{GlobalSig, MVentry}
import kiv.util.KivType

/* A meta variable for a program. */
case class Progmv(override val progmvsym : Symbol) extends KivType with PatProg with MVentry {
  def entrysym = progmvsym
  def typ : Type = GlobalSig.unit_type
}
