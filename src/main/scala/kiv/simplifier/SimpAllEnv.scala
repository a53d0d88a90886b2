package kiv.simplifier

import kiv.congruence.Congruence
import kiv.expr.Expr

/**
 * Simplification of a structured sequent without formula infos (below the top level): each
 * formula is simplified with the others as side formulas until nothing changes. The formulas are
 * those of todo_strseq and done_strseq and the further antecedent and succedent formulas given.
 */
class SimpAllEnv(todo_strseq: Structseq, todo_antfmas: List[Expr], todo_sucfmas: List[Expr],
                 done_strseq: Structseq, done_antfmas: List[Expr], done_sucfmas: List[Expr],
                 indhypp: Boolean, level: Int, usedenv: SimpUsedEnv, done_cc: Option[Congruence]) {

  private def tostrseq(ants: List[Expr], sucs: List[Expr]): Option[Structseq] = {
    val vars = kiv.expr.Vars.vars_exprlist(ants ::: sucs)
    SimpUsedEnv.normalize(ants.map((_, ())), sucs.map((_, ())), vars, vars).map(n => {
      val l = n.map(_.map(_._1))
      Structseq(l(0), l(1), l(2), l(3), l(4), l(5), l(6), l(7))
    })
  }

  /** The simplified structured sequent; None if it is closed. */
  def rewriteAllFmasInStructseq: Option[Structseq] = {
    var current = tostrseq(todo_strseq.antfmas ::: todo_antfmas ::: done_strseq.antfmas ::: done_antfmas,
                           todo_strseq.sucfmas ::: todo_sucfmas ::: done_strseq.sucfmas ::: done_sucfmas)
    var changed = true
    while (changed && current.isDefined) {
      changed = false
      val strseq = current.get
      val fmas = strseq.antfmas.map((_, true)) ::: strseq.sucfmas.map((_, false))
      val it = fmas.iterator
      while (!changed && it.hasNext) {
        val (phi, antp) = it.next()
        val rest = if (antp) tostrseq(strseq.antfmas.filterNot(_ == phi), strseq.sucfmas)
                   else tostrseq(strseq.antfmas, strseq.sucfmas.filterNot(_ == phi))
        rest.foreach(side => {
          val res = SimpExpEnv(side, antp, true, false, false, level, usedenv, false, 0, done_cc).simplify_expr0_toplevel(phi, Nil)
          if (res != null) {
            usedenv.setSimplified
            changed = true
            current = if (antp) tostrseq(res :: side.antfmas, side.sucfmas) else tostrseq(side.antfmas, res :: side.sucfmas)
          }
        })
      }
    }
    current
  }
}
