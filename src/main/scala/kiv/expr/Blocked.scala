package kiv.expr

import kiv.mvmatch._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature._

/**
 * The temporal formula that holds in a state where the program is blocked. Singleton case object,
 * so all occurrences share one instance and compare equal.
 */
case object Blocked extends Expr with PatExpr {
  override def blockedp = true
  override def typ = GlobalSig.bool_type
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_blocked(container, pos, this)
}
