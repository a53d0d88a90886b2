package kiv.instantiation

import kiv.expr.{Acmatch, Expr, InstOp, Op, PExpr, Xov}
import kiv.heuristic.Heutype
import kiv.proof.Seq
import kiv.rewrite.ACIList
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Primitive

/**
 * The basic steps of finding instances for the variables of a formula (a quantifier's variables,
 * a lemma's free variables) by matching its literals against the formulas of a sequent.
 */
object FindInstsBasic {

  /** The weight of the formulas left unmatched. */
  def sum_values(fmas : List[(Expr, Int)]) : Int = fmas.foldLeft(0)((sum, fma) => sum + fma._2)

  /**
   * The instantiation restricted to vars. Variables not in vars may only be bound to themselves
   * (fails otherwise).
   */
  def matched_inst(vars : List[Xov], inst : Instlist) : Instlist =
    if (inst.subst.forall { case (v, t) => Primitive.contains_eq(vars, v) || (v == t) })
      Instlist(inst.subst.filter { case (v, _) => Primitive.contains_eq(vars, v) }, inst.tysubst)
    else fail

  /** Matches the pattern term against the term, instantiating only vars (fails otherwise). */
  def match_term(vars : List[Xov], pat : Expr, term : Expr, acilist : ACIList) : Instlist =
    matched_inst(vars, term.acmatch_expr(pat, acilist)._1)

  /** Matches the pattern terms against the terms at the same positions, instantiating only vars. */
  def match_termlist(vars : List[Xov], pats : List[PExpr], terms : List[PExpr], acilist : ACIList) : Instlist =
    if (pats.lengthCompare(terms.length) != 0) fail
    else Acmatch.acmatch_exprlist(pats.map(_.toExpr), terms.map(_.toExpr), Map(), Map()) match {
      case Some((su, tysu)) => matched_inst(vars, Instlist(su, tysu))
      case None => fail
    }

  /**
   * The instances under which the boolean expression pat becomes fma, each with whether it makes
   * them equal (and so closes a goal where fma stands alone).
   */
  def acimatch_bxp(vars : List[Xov], pat : Expr, fma : Expr, acilist : ACIList) : List[(Instlist, Boolean)] =
    orl(List((match_term(vars, pat, fma, acilist), true)), Nil)

  /** Both instantiations together; a variable bound differently by the two fails. */
  def melt_instl(inst1 : Instlist, inst2 : Instlist) : Instlist = {
    if (inst2.subst.exists { case (v, t) => inst1.subst.get(v).exists(_ != t) } ||
        inst2.tysubst.exists { case (tv, ty) => inst1.tysubst.get(tv).exists(_ != ty) }) fail
    Instlist(inst1.subst ++ inst2.subst, inst1.tysubst ++ inst2.tysubst)
  }

  /**
   * The results of two formulas of a clause together: each old result combined with each new one
   * (combinations that fail are dropped), sorted by their unmatched weight.
   */
  def merge_fma_results(vars : List[Xov], newresults : List[Instres], oldresults : List[Instres], border : Int) : List[Instres] = {
    val combined = for (oldres <- oldresults; newres <- newresults;
                        res <- orl(List(oldres.combine_fma_res(vars, newres, border)), Nil)) yield res
    combined.foldLeft(List[Instres]())((results, res) => res.insert_fma_result(results, combined.length))
  }

  /**
   * The results of two clauses together: each old result combined with each new one. If no
   * combination exists, the old results stay. As many results are kept as the larger list has.
   */
  def merge_results(newresults : List[Instres], oldresults : List[Instres], border : Int, heuristictyp : Heutype,
                    vars : List[Xov]) : List[Instres] = {
    val combined = for (oldres <- oldresults; newres <- newresults;
                        res <- orl(List(oldres.combine_res(newres)), Nil)) yield res
    if (combined.isEmpty) oldresults
    else {
      val resno = math.max(math.max(newresults.length, oldresults.length), 1)
      combined.foldLeft(List[Instres]())((results, res) => res.insert_result(results, resno))
    }
  }

  /** A variable, or a selector (of selvt) applied to such terms. */
  def var_termp(t : Expr, selvt : List[Op]) : Boolean =
    t.xovp || (t.app && (t.fct match {
      case op : InstOp => selvt.exists(_ == op.rawop)
      case _ => false
    }) && t.termlist.forall(var_termp(_, selvt)))

  /**
   * An equation t1 = t2 with one side a variable (or a selector term over variables) that does not
   * occur in the other side: that side and the other one (fails otherwise).
   */
  def sel_var_term(t1 : Expr, t2 : Expr, selvt : List[Op]) : (Expr, Expr) =
    if (var_termp(t1, selvt) && Primitive.disjoint_eq(t1.free, t2.free) && !var_termp(t2, selvt)) (t1, t2)
    else if (var_termp(t2, selvt) && Primitive.disjoint_eq(t2.free, t1.free) && !var_termp(t1, selvt)) (t2, t1)
    else fail

  /** Every literal of the clauses with its weight (its calc_value). */
  def make_valued_clauses(clauses : List[List[Expr]], heuristictyp : Heutype) : List[List[(Expr, Int)]] =
    clauses.map(_.map(fma => (fma, fma.calc_value)))

  /**
   * The formulas to compare with, sorted as find_fssorted looks them up: equations, predicates,
   * program formulas (diamonds and boxes), other boolean expressions and the rest, each also
   * negated.
   */
  def distinct_fmalists(tocompare : List[(Expr, Boolean)]) : Fssorted = {
    def pos(fma : Expr) : Expr = if (fma.negp) fma.fma else fma
    val (eqs, rest1) = tocompare.partition(p => pos(p._1).eqp)
    val (preds, rest2) = rest1.partition(p => pos(p._1).predp)
    val (dias, rest3) = rest2.partition(p => { val f = pos(p._1); f.diap || f.sdiap || f.boxp })
    val (bxps, rest) = rest3.partition(_._1.bxpp)
    Fssorted(dias, preds, eqs, bxps, rest)
  }

  /**
   * The weight of unmatched formulas at which a result is dropped: the weight of all literals of
   * the clauses and of the equivalences (at least 1).
   */
  def calc_border(valuedclauses : List[List[(Expr, Int)]], nodiasp : Boolean, heuristictyp : Heutype, seq : Seq,
                  sorted : Fssorted, equivvalue : Int) : Int =
    math.max(1, valuedclauses.foldLeft(equivvalue)((sum, clause) => sum + sum_values(clause)))
}
