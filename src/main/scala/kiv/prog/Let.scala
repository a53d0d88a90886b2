/*
 * Let is the plain local declaration among the AnyLet kinds, with its own flag and printing case.
 */
package kiv.prog

import kiv.expr.PExpr
import kiv.printer.{Prepenv, Prepobj}

case class Let(override val vdl : List[Vdecl], override val prog : PExpr) extends AnyLet {
  /**
   * Identical (eq) declarations and body keep this object.
   */
  def AnyLet(nvdl : List[Vdecl], nprog : PExpr) : AnyLet = if ((nvdl eq vdl) && (nprog eq prog)) this else Let(nvdl, nprog)
  def AnyLet_noeqcheck(nvdl : List[Vdecl], nprog : PExpr) : AnyLet = Let(nvdl, nprog)
  override def letp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_let(container, pos, this)
}
