/*
 * Collects a sequent's variables by walking antecedent formulas, then succedent formulas, through
 * one accumulator. allvars caches it from an empty start; allvarsSet is rebuilt per call.
 */
package kiv.expr

import kiv.util._
import kiv.proof.Seq

trait AllvarsSeq  {
  self: Seq  =>

  def allvrs(vars: List[Xov]) : List[Xov] =
    Primitive.adjoinmap((t:Expr, vl:List[Xov]) => t.allvrs(vl), self.suc,  Primitive.adjoinmap((t:Expr, vl:List[Xov]) => t.allvrs(vl), self.ant, vars))
  lazy val allvars: List[Xov] = Destrfuns.nreverse(allvrs(List[Xov]()))
  def allvarsSet : collection.mutable.HashSet[Symbol]  = {
    var hs = new collection.mutable.HashSet[Symbol]()
    self.allvrs(Nil).foreach(x=>hs += x.xovsym)
    hs
  }
}
