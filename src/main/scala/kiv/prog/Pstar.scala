/*
 * Represents nondeterministic iteration of one subprogram, with rebuilding that keeps unchanged
 * trees shared.
 */
package kiv.prog

import kiv.expr.{PExpr, Type}
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Nondeterministic iteration: runs prog any finite number of times.
 */
case class Pstar(override val prog : PExpr) extends UnaryProg {
  /**
   * Returns this when the new subprogram is the same object; UnaryProg_noeqcheck always builds a
   * new Pstar.
   */
  def UnaryProg(nprog : PExpr) : UnaryProg = if (prog eq nprog) this else Pstar(nprog)
  def UnaryProg_noeqcheck(nprog : PExpr) : UnaryProg = Pstar(nprog)
  override def pstarp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_pstar(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  /**
   * The return type is passed through from the body.
   */
  def optreturntype : Option[Type] = prog.optreturntype
}
