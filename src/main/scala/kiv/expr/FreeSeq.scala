package kiv.expr

import scala.collection.mutable.ListBuffer
import kiv.proof.Seq

/**
 * Collects free variables of antecedent then succedent formulas into one buffer; free
 * deduplicates.
 */
trait FreeSeq {this: Seq =>
  
  lazy val free: List[Xov] = free_h(ListBuffer[Xov]()).toList.distinct

  def free_h(vars: ListBuffer[Xov]): ListBuffer[Xov] = {
    ant.foldLeft(vars)((x,y) => y.free_h(x));
    suc.foldLeft(vars)((x,y) => y.free_h(x))
  }
}
