package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.rule.{Extquanttermlist, Quantinput, Quantprog, Quanttermlist}
import kiv.util.Basicfuns.fail

trait PatMatchingPatQuantinput { this: PatQuantinput =>
  /** Matches the quantifier input of the same kind against the pattern (or fails). */
  def patmatch(obj : Quantinput, matcher : MVMatch) : MVMatch =
    (this, obj) match {
      case (PatQuantprog(pprog), Quantprog(cprog)) => pprog.patmatch(cprog, matcher)
      case (PatQuanttermlist(pterms), Quanttermlist(cterms)) => PatMatchingPatQuantinput.patmatch_exprlist(pterms, cterms, matcher)
      case (PatExtquanttermlist(pterms, abortp, discardp, computedp), Extquanttermlist(cterms, cabortp, cdiscardp, ccomputedp))
        if abortp == cabortp && discardp == cdiscardp && computedp == ccomputedp =>
        PatMatchingPatQuantinput.patmatch_exprlist(pterms, cterms, matcher)
      case _ => fail
    }
}

object PatMatchingPatQuantinput {
  /** Matches the expressions against the patterns at the same positions; lists of different length fail. */
  def patmatch_exprlist(pats : List[PatExpr], objs : List[kiv.expr.Expr], matcher : MVMatch) : MVMatch =
    if (pats.length != objs.length) fail
    else pats.zip(objs).foldLeft(matcher)((m, po) => po._1.patmatch(po._2, m))
}
