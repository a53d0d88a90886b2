package kiv.instantiation

import kiv.expr.{Expr, FormulaFct, PExpr, WPFma, Xov}
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.simplifier.{Datasimpstuff, Structseq}
import kiv.util.Basicfuns.orl
import kiv.util.Primitive

/** Finding instances for a clause of literals in the formulas of a sequent. */
object FindInsts {

  /**
   * The antecedent formulas as a structured sequent for the simplifier: equations, predicates,
   * other formulas of predicate logic and program formulas.
   */
  def fltostructseq(fmas : List[Expr]) : Structseq = {
    val (dls, pls) = fmas.partition(!_.plfmap)
    val (eqs, rest1) = pls.partition(_.eqp)
    val (preds, others) = rest1.partition(_.predp)
    Structseq(eqs, preds, others, dls, Nil, Nil, Nil, Nil)
  }

  /**
   * Whether cmpfma (a diamond) starts with the same call as the one split off another diamond:
   * same call, same result variable and the same formula behind it.
   */
  def equal_anycall(pro1 : PExpr, optresvar1 : Option[Xov], fma1 : Expr, cmpfma : Expr) : Boolean =
    orl({
      val (pro2, optresvar2, fma2) = FormulaFct.split_leading_stm(cmpfma.asInstanceOf[WPFma])
      pro2.anycallp && pro1 == pro2 && optresvar1 == optresvar2 && fma1 == fma2
    }, false)

  /** The first result that closes the goal, if any. */
  def get_closing_result(results : List[Instres]) : List[Instres] = results.find(_.substresclosingp).toList

  /** The results that instantiate all of vars. */
  def select_complete_instances(vars : List[Xov], results : List[Instres], easyrules : (List[Expr], List[(Expr, Boolean)]),
                                simpstuff : Datasimpstuff, options : Options) : List[Instres] =
    results.filter(res => Primitive.subsetp_eq(vars, res.instreslist.instvarlist))

  /**
   * Adds the literal of a clause (with its weight) to the results so far: it is matched against
   * each formula of its kind in the sequent (and against the easy rules), or left unmatched with
   * its weight; the results of the literal are combined with the old ones, and the fmaresno best
   * are kept.
   */
  def add_fma_to_clause_match(vars : List[Xov], substfma : (Expr, Int), oldresults : List[Instres], sorted : Fssorted,
                              simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]),
                              border : Int, heuristictyp : Heutype, fmaresno : Int,
                              complexeqs : List[(Expr, Expr)]) : List[Instres] = {
    val phi = substfma._1
    val pos = if (phi.negp) phi.fma else phi
    val acilist = simpstuff.dsimplist.acilist
    def each(cmps : List[(Expr, Boolean)], f : (Expr, Boolean) => List[Instres]) : List[Instres] =
      cmps.flatMap(cmp => orl(f(cmp._1, cmp._2), Nil))
    val matched =
      if (pos.eqp)
        each(sorted.fseqs, phi.do_match_eq(vars, _, _, acilist)) :::
          easyrules._1.flatMap(easyeq => orl(phi.do_match_easyrule(vars, easyeq, true), Nil))
      else if (pos.predp)
        each(sorted.fspreds, phi.do_match_pred(vars, _, _, complexeqs, acilist)) :::
          easyrules._2.flatMap(easypred => orl(phi.do_match_easyrule(vars, easypred._1, easypred._2), Nil))
      else if (pos.equivp)
        each(sorted.fsbxps ::: sorted.fsrest, phi.do_match_equiv(vars, _, _, sorted, acilist))
      else if (pos.diap || pos.sdiap || pos.boxp)
        each(sorted.fsdias, phi.do_match_dia(vars, _, _, sorted, simpstuff, options, easyrules, Nil, heuristictyp, Map()))
      else if (pos.allp || pos.exp)
        each(sorted.fsrest, phi.do_match_quant(vars, _, _, sorted, simpstuff, options, easyrules, heuristictyp, Map()))
      else if (phi.bxpp)
        each(sorted.fsbxps, phi.do_match_bxp(vars, _, _, acilist))
      else Nil
    val newresults = matched :+ Instres(List(substfma), Instlist(Map.empty, Map.empty), true, false)
    FindInstsBasic.merge_fma_results(vars, newresults, oldresults, border).take(fmaresno)
  }
}
