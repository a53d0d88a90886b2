package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.MVentry
import kiv.util.KivType

/**
 * A meta variable for a term of type typ. It matches terms with flexible variables if
 * matchflexiblep holds and terms without them (rigid ones) if matchrigidp holds.
 */
case class Termmv(termmvsym : Symbol, override val typ : Type, matchflexiblep : Boolean, matchrigidp : Boolean)
     extends KivType with PatExpr with MVentry {
  def entrysym = termmvsym
  override def termmvp = true
}
