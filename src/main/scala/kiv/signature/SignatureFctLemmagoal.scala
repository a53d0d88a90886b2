/*
 * Computes the signature of a lemma goal from its kind: sequent goals use their sequent's
 * signature, declaration goals join precondition and declaration signatures, a Noethgoal adds its
 * one operator, and a Gengoal adds its sorts and operators.
 */
package kiv.signature

import kiv.lemmabase._
import kiv.spec.Gen
import kiv.expr.Op
import kiv.util.ScalaExtensions._
import Currentsig._

trait SignatureFctLemmagoal {this: Lemmagoal =>

  // signature of the goal
  def sight : Currentsig = this match {
    case goal : Seqgoal => goal.goalseq.currentsig
    case goal : Declarationgoal  => goal.goalpre.currentsig cursig_union (goal.goaldecl.currentsig)
    case Noethgoal(ngoal) => cursig_adjoin(ngoal.opsym,ngoal,Currentsig.empty_currentsig)
    case Gengoal(Gen(sortlist, constlist, fctlist, _)) => {
      val sht = Currentsig.empty_currentsig
      for (so <- sortlist) cursig_adjoin(so.toSort.sortsym, so.toSort, sht)
      val oporpops = constlist.filterType[Op] ::: fctlist
      for (oporpop <- oporpops) cursig_adjoin(oporpop.opsym, oporpop, sht)
      sht
    }
    // Any other goal kind yields the empty signature.
    case _ => Currentsig.empty_currentsig
  }
}
