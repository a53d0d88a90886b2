/*
 * Collects a sequent's variables, antecedent formulas before succedent ones. The lazy vars caches
 * this list, reversed once after collecting from empty. varsSet keeps only the symbols, so
 * variables sharing a symbol appear once.
 */
package kiv.expr

import kiv.proof._
import kiv.util.Destrfuns._
import kiv.util.Primitive._

import scala.collection.mutable.HashSet

trait VarsSeq {self : Seq =>
    lazy val vars = nreverse(vrs(List()))

    def vrs(vars : List[Xov]) : List[Xov] = 
          adjoinmap( (x:Expr, l:List[Xov]) => x.vrs(l), self.suc, 
            adjoinmap( (x:Expr, l:List[Xov]) => x.vrs(l), self.ant, 
               vars))

    def varsSet : HashSet[Symbol] = {
      val hs = new HashSet[Symbol]()
      self.vrs(List()).foreach(x => hs += x.xovsym)
      hs
    }
}
