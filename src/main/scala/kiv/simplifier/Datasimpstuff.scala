package kiv.simplifier

import kiv.expr.{Expr, Op}
import kiv.lemmabase.Lemmabase
import kiv.project.Devgraph
import kiv.proof.Seq
import kiv.rewrite.{Forwardrules, Simpllist}
import kiv.util.{KivType, Primitive}

/**
 * The compiled simplifier data of a unit: the simplifier rules and forward lemmas, their rewrite
 * structure (dsimplist) and forward rules, the easy rules used to find instances (unconditional
 * equations, and predicates with their sign), and the selector operations (selvt).
 */
case class Datasimpstuff(simprules: List[SeqWithFeatures], forwardseqs: List[Seq], dsimplist: Simpllist,
                         forwardrules: Forwardrules, deasyrules: (List[Expr], List[(Expr, Boolean)]),
                         selvt: List[Op]) extends KivType {

  /** The data after adding and removing simplifier rules and forward lemmas. */
  def adjust_datasimpstuff(addsimps: List[SeqWithFeatures], delsimps: List[SeqWithFeatures],
                           addforws: List[Seq], delforws: List[Seq], base: Lemmabase, dvg: Devgraph): Datasimpstuff = {
    val newsimps = GenerateRules.detunion_swf(addsimps, GenerateRules.detdifference_swf(simprules, delsimps))
    val (simplli, _, _) =
      if (addsimps.isEmpty && delsimps.isEmpty) (dsimplist, Nil, Nil)
      else dsimplist.regenerate_simplifierrules(addsimps, delsimps, newsimps)
    val newforws = Primitive.detunion(addforws, Primitive.detdifference(forwardseqs, delforws))
    val newforwardrules =
      if (addforws.isEmpty && delforws.isEmpty && (simplli.acilist == dsimplist.acilist)) forwardrules
      else Forwardrules.generate(newforws, Primitive.fsts(simplli.acilist.afcts))
    Datasimpstuff(newsimps, newforws, simplli, newforwardrules, Datasimpstuff.easyrules(newsimps), selvt)
  }
}

object Datasimpstuff {
  /** No rules at all. */
  val datanosimp: Datasimpstuff =
    Datasimpstuff(Nil, Nil, Simpllist.null_simpllist, Forwardrules.empty, (Nil, Nil), Nil)

  /** The unconditional rules |- t1 = t2, |- p and |- not p. */
  def easyrules(simps: List[SeqWithFeatures]): (List[Expr], List[(Expr, Boolean)]) = {
    val fmas = simps.map(_.seq).filter(sq => sq.ant.isEmpty && sq.suc.length == 1).map(_.suc.head)
    (fmas.filter(_.eqp),
     fmas.collect { case phi if phi.predp => (phi, true)
                    case phi if phi.negp && phi.fma.predp => (phi.fma, false) })
  }
}
