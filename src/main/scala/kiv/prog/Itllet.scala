package kiv.prog

import kiv.expr.PExpr
import kiv.printer.{Prepenv, Prepobj}

/**
 * The interleaved let (let*): initialising the variables is a step of its own.
 */
case class Itllet(override val vdl : List[Vdecl], override val prog : PExpr) extends AnyLet {
  def AnyLet(nvdl : List[Vdecl], nprog : PExpr) : AnyLet = if ((nvdl eq vdl) && (nprog eq prog)) this else Itllet(nvdl, nprog)
  def AnyLet_noeqcheck(nvdl : List[Vdecl], nprog : PExpr) : AnyLet = Itllet(nvdl, nprog)
  override def itlletp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_itllet(container, pos, this)
}
