/*
 * Entry to the instantiation search on a sequent. It valuates the clauses, sorts the comparison
 * formulas into a Fssorted and computes the score border. It then seeds the search with obvious
 * bindings, runs find_instances_h and filters the outcome with select_instances. find_instances
 * does the same without a given starting result.
 */
package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.proof.Seq
import kiv.simplifier.Datasimpstuff
import kiv.util._
import kiv.util.Primitive._

trait FindInstsSeq {
  self: Seq =>
  def find_instances_plus(vars: List[Xov], substclauses: (List[List[Expr]], Int),
    tocompare: List[(Expr, Boolean)], opt_initial_instres: Option[Instres],
    simpstuff: Datasimpstuff,
    options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]),
    heuristictyp: Heutype, quantp: Boolean): List[Instres] = {
    val valuedclauses = FindInstsBasic.make_valued_clauses(substclauses._1, heuristictyp)
    val sorted = FindInstsBasic.distinct_fmalists(tocompare)
    val border = FindInstsBasic.calc_border(valuedclauses, sorted.fsdias.isEmpty, heuristictyp, this, sorted, substclauses._2)
    val seqterms = detunion(this.terms_of_seq(false, false), this.free)

    //use seqterms to inst those variables, that would otherwise be undetermined
    val triv_pairs = Primitive.mapremove((v: Xov) => {
      val so = v.typ
      val seqts = seqterms.filter(seqter => seqter.typ == so)
      if (seqts.length == 1 && (if (v.flexiblep) seqts.head.xovp && seqts.head.flexiblep else seqts.head.rigidplfmap))
        (v, seqts.head)
      else throw Basicfuns.fail
    }, vars)

    // A given initial result replaces these seeds. With quantp and at least one seed binding, an
    // empty instantiation is also offered, so the search is not forced to use the seeds.
    val initsubsts = if (opt_initial_instres.isDefined) List(opt_initial_instres.get)
    else
      Instres(Nil, new Instlist(triv_pairs.toMap, Map.empty), true, false) ::
        (if (quantp && triv_pairs.nonEmpty) List(Instres(Nil, new Instlist(Map.empty, Map.empty), true, false))
        else Nil)
    val res0 = sorted.find_instances_h(vars, valuedclauses, simpstuff, options, easyrules,
      border, heuristictyp, initsubsts)
    sorted.select_instances(vars, res0, easyrules, simpstuff, options, border)
  }

  def find_instances(vars: List[Xov], substclauses: (List[List[Expr]], Int), tocompare: List[(Expr, Boolean)],
    simpstuff: Datasimpstuff, options: Options,
    easyrules: (List[Expr], List[(Expr, Boolean)]), heuristictyp: Heutype, quantp: Boolean): List[Instres] =
    find_instances_plus(vars, substclauses, tocompare, None, simpstuff, options, easyrules, heuristictyp, quantp)
}
