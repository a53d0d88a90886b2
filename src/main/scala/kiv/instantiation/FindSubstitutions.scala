/*
 * Finds substitutions for a clause's variables one literal at a time. Each call of
 * add_fma_to_clause_match matches one literal against the sequent formulas of its kind and merges
 * the matches into the results so far through FindSubstsBasic. select_complete_substitutions and
 * get_closing_result then pick from such a list.
 */
package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.simplifier.Datasimpstuff
import kiv.util.Basicfuns.orl
import kiv.util.Primitive

/** Finding substitutions for a clause of literals (the counterpart of FindInsts for Substres). */
object FindSubstitutions {

  /** The first result that closes the goal, if any. */
  def get_closing_result(results : List[Substres]) : List[Substres] = results.find(_.substresclosingp).toList

  /** The results that substitute all of vars. */
  def select_complete_substitutions(vars : List[Xov], results : List[Substres], easyrules : (List[Expr], List[(Expr, Boolean)]),
                                    simpstuff : Datasimpstuff, options : Options) : List[Substres] =
    // A result is kept only if it substitutes every variable of vars; with vars x and y, a result
    // substituting only x is dropped.
    results.filter(res => Primitive.subsetp_eq(vars, res.substreslist.suvarlist))

  /** As FindInsts.add_fma_to_clause_match, for substitutions. */
  def add_fma_to_clause_match(vars : List[Xov], substfma : (Expr, Int), oldresults : List[Substres], sorted : Fssorted,
                              simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]),
                              border : Int, heuristictyp : Heutype, fmaresno : Int,
                              complexeqs : List[(Expr, Expr)]) : List[Substres] = {
    val phi = substfma._1
    // The negation is stripped only to pick the formula kind; phi, negation included, is what gets
    // matched.
    val pos = if (phi.negp) phi.fma else phi
    val acilist = simpstuff.dsimplist.acilist
    def each(cmps : List[(Expr, Boolean)], f : (Expr, Boolean) => List[Substres]) : List[Substres] =
      // A comparison whose matcher fails adds no result instead of aborting the whole literal.
      cmps.flatMap(cmp => orl(f(cmp._1, cmp._2), Nil))
    val matched =
      if (pos.eqp)
        each(sorted.fseqs, phi.do_match_eq_subst(vars, _, _, acilist)) :::
          easyrules._1.flatMap(easyeq => orl(phi.do_match_easyrule_subst(vars, easyeq, true), Nil))
      else if (pos.predp)
        each(sorted.fspreds, phi.do_match_pred_subst(vars, _, _, complexeqs, acilist)) :::
          easyrules._2.flatMap(easypred => orl(phi.do_match_easyrule_subst(vars, easypred._1, easypred._2), Nil))
      else if (pos.equivp)
        each(sorted.fsbxps ::: sorted.fsrest, phi.do_match_equiv_subst(vars, _, _, sorted, acilist))
      else if (pos.diap || pos.sdiap || pos.boxp)
        each(sorted.fsdias, phi.do_match_dia_subst(vars, _, _, sorted, simpstuff, options, easyrules, Nil, heuristictyp))
      else if (pos.allp || pos.exp)
        each(sorted.fsrest, phi.do_match_quant_subst(vars, _, _, sorted, simpstuff, options, easyrules, heuristictyp))
      else if (phi.bxpp)
        each(sorted.fsbxps, phi.do_match_bxp_subst(vars, _, _, acilist))
      else Nil
    // With an empty substitution, this result leaves the literal unmatched with its weight, so a
    // clause can still be matched without it.
    val newresults = matched :+ Substres(List(substfma), Substlist(Nil, Nil), true, false)
    // Failing combinations are dropped in the merge, and only the first fmaresno merged results
    // survive.
    FindSubstsBasic.merge_fma_results(vars, newresults, oldresults, border).take(fmaresno)
  }
}
