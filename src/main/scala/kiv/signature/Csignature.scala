package kiv.signature

import kiv.expr.{Op, TyCo, Xov}
import kiv.prog.Proc
import kiv.spec.SpecsFctCsignature
import kiv.util.KivType

/**
 * A signature as a specification declares it: each sort, operation, procedure, variable and
 * partial operation with its comment.
 */
case class Csignature(sortcommentlist: List[(TyCo, String)], opcommentlist: List[(Op, String)],
                      proccommentlist: List[(Proc, String)], varcommentlist: List[(Xov, String)],
                      popcommentlist: List[(Op, String)])
  extends KivType with SpecsFctCsignature {

  def csigtosig: Signature = Signature(sortcommentlist.map(_._1), opcommentlist.map(_._1),
    proccommentlist.map(_._1), varcommentlist.map(_._1), popcommentlist.map(_._1))

  def constcommentlist(): List[(Op, String)] = opcommentlist.filter(_._1.constp)
  def fctcommentlist(): List[(Op, String)] = opcommentlist.filter(_._1.fctp)
  def prdcommentlist(): List[(Op, String)] = opcommentlist.filter(_._1.prdp)
  def partialfctcommentlist(): List[(Op, String)] = popcommentlist.filter(_._1.pfctp)
  def partialprdcommentlist(): List[(Op, String)] = popcommentlist.filter(_._1.pprdp)

  /**
   * The entries of this signature with their comments, then those of csig2 that this one lacks.
   */
  def csignature_union(csig2: Csignature): Csignature = {
    def union[A](l1: List[(A, String)], l2: List[(A, String)]): List[(A, String)] =
      l1 ::: l2.filterNot(p => l1.exists(_._1.asInstanceOf[AnyRef] eq p._1.asInstanceOf[AnyRef]))
    Csignature(union(sortcommentlist, csig2.sortcommentlist), union(opcommentlist, csig2.opcommentlist),
      union(proccommentlist, csig2.proccommentlist), union(varcommentlist, csig2.varcommentlist),
      union(popcommentlist, csig2.popcommentlist))
  }
}

object Csignature {
  val empty_csignature: Csignature = Csignature(Nil, Nil, Nil, Nil, Nil)
}
