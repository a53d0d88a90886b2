package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Heutype
import kiv.rewrite.ACIList
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Primitive

/** The basic steps of finding substitutions (the counterpart of FindInstsBasic for Substlist). */
object FindSubstsBasic {

  /** Whether the two substitutions bind the same variables to the same terms, in any order. */
  def equal_substl_h(vars1 : List[Xov], terms1 : List[Expr], vars2 : List[Xov], terms2 : List[Expr]) : Boolean = {
    val pairs1 = vars1.zip(terms1)
    val pairs2 = vars2.zip(terms2)
    pairs1.length == pairs2.length && pairs1.forall(p => pairs2.exists(q => (q._1 eq p._1) && q._2 == p._2))
  }

  /**
   * The substitution of the pairs restricted to vars. Variables not in vars may only be replaced
   * by themselves (fails otherwise).
   */
  def matched_subst(vars : List[Xov], suvars : List[Xov], suterms : List[Expr]) : Substlist = {
    val pairs = suvars.zip(suterms)
    if (pairs.forall { case (v, t) => Primitive.contains_eq(vars, v) || (v == t) }) {
      val kept = pairs.filter(p => Primitive.contains_eq(vars, p._1))
      Substlist(kept.map(_._1), kept.map(_._2))
    } else fail
  }

  /** The instantiation as a substitution of vars; one that also instantiates types fails. */
  def inst_to_subst(vars : List[Xov], inst : Instlist) : Substlist =
    if (inst.tysubst.nonEmpty) fail
    else { val (vs, ts) = inst.subst.toList.unzip; matched_subst(vars, vs, ts) }

  /** Matches the pattern term against the term, substituting only vars (fails otherwise). */
  def match_term(vars : List[Xov], pat : Expr, term : Expr, acilist : ACIList) : Substlist =
    inst_to_subst(vars, FindInstsBasic.match_term(vars, pat, term, acilist))

  /** Matches the pattern terms against the terms at the same positions, substituting only vars. */
  def match_termlist(vars : List[Xov], pats : List[Expr], terms : List[Expr], acilist : ACIList) : Substlist =
    inst_to_subst(vars, FindInstsBasic.match_termlist(vars, pats, terms, acilist))

  /**
   * The substitution under which the boolean expression pat becomes fma, with whether it makes
   * them equal (fails if there is none).
   */
  def match_bxp(vars : List[Xov], pat : Expr, fma : Expr, acilist : ACIList) : (Substlist, Boolean) =
    (match_term(vars, pat, fma, acilist), true)

  /** Both substitutions together; a variable replaced differently by the two fails. */
  def melt_substl(vars1 : List[Xov], terms1 : List[Expr], vars2 : List[Xov], terms2 : List[Expr]) : Substlist = {
    val pairs1 = vars1.zip(terms1)
    val added = vars2.zip(terms2).filter { case (v, t) =>
      pairs1.find(_._1 eq v) match {
        case Some((_, t1)) => if (t1 != t) fail else false
        case None => true
      }
    }
    Substlist(vars1 ::: added.map(_._1), terms1 ::: added.map(_._2))
  }

  /** As FindInstsBasic.merge_fma_results, for substitutions. */
  def merge_fma_results(vars : List[Xov], newresults : List[Substres], oldresults : List[Substres], border : Int) : List[Substres] = {
    val combined = for (oldres <- oldresults; newres <- newresults;
                        res <- orl(List(oldres.combine_fma_res(vars, newres, border)), Nil)) yield res
    combined.foldLeft(List[Substres]())((results, res) => res.insert_fma_result(results, combined.length))
  }

  /** As FindInstsBasic.merge_results, for substitutions. */
  def merge_results(newresults : List[Substres], oldresults : List[Substres], border : Int, heuristictyp : Heutype,
                    vars : List[Xov]) : List[Substres] = {
    val combined = for (oldres <- oldresults; newres <- newresults;
                        res <- orl(List(oldres.combine_res(newres)), Nil)) yield res
    if (combined.isEmpty) oldresults
    else {
      val resno = math.max(math.max(newresults.length, oldresults.length), 1)
      combined.foldLeft(List[Substres]())((results, res) => res.insert_result(results, resno))
    }
  }
}
