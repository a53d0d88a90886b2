/*
 * Instantiates a pattern quantifier input. A quantified program uses its own apply_patmatch, and
 * term lists go through ApplyPatMatch.apply_patmatch_exprlist.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.rule.{Extquanttermlist, Quanttermlist, Quantprog, Quantinput}

trait ApplyPatMatchPatQuantinput {
  this: PatQuantinput =>
  def apply_patmatch(subst: MVMatch): Quantinput =
    this match {
      case PatQuantprog(thequantprog) => {
        val new_thequantprog =  thequantprog.apply_patmatch(subst)
        Quantprog(new_thequantprog)
      }

      case PatQuanttermlist(thequanttermlist) => {
        val new_thequanttermlist = ApplyPatMatch.apply_patmatch_exprlist(thequanttermlist, subst)
        Quanttermlist(new_thequanttermlist)
      }        

      // The abortp, discardp and computedp flags are copied unchanged; only the term list is
      // instantiated.
      case PatExtquanttermlist(thequanttermlist, abortp, discardp, computedp) => {
        val new_thequanttermlist = ApplyPatMatch.apply_patmatch_exprlist(thequanttermlist, subst)
        Extquanttermlist(new_thequanttermlist, abortp, discardp, computedp)
      }        
    }
}
