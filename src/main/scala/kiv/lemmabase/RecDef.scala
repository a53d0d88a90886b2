/*
 * Holds the description of a recursive definition of an operation, with its rank, recursive
 * positions, lemma names, calls, recursive calls per call, called operations and optional
 * residuum, and carries it through signature changes. A morphism rewrites each component in place.
 * A mapping may turn the operation into several operations, so the definition is split into one
 * RecDef per resulting operation.
 */
package kiv.lemmabase

import kiv.expr._
import kiv.spec._
import kiv.util.Typeerror
import kiv.simplifier.Csimpseq

case class RecDef(defop: AnyDefOp, rank: Int, recposses: List[Int], deflemmas: List[String],
             calls: List[Expr], reccalls: List[List[RecCall]],
             calledops: List[AnyDefOp], optresiduum: Option[(Expr, List[Csimpseq])]) {
  def apply_morphism(morph: Morphism) =
    RecDef(defop.apply_morphism(morph), rank, recposses, deflemmas,
      calls.map(e => e.apply_morphism(morph)),
      reccalls.map(x => x.map(r => r.apply_morphism(morph))),
      calledops.map(o => o.apply_morphism(morph)),
      ApplyMorphism.apply_morphism_optresiduum(optresiduum, morph))
  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[RecDef] = {
    val defops = defop.apply_mapping(mapp, genvars, actvars)
    val len = defops.length
    // If the mapping yields no operation, the definition disappears, and its calls are never
    // mapped.
    if(len == 0) return Nil
    val newreccalls = reccalls.map(x => x.map(r => r.apply_mapping(mapp, genvars, actvars)))
    val newpcalls = calls.map(e => e.apply_mapping(mapp, genvars, actvars))
    // keep the mapped calls only where the mapped expression is marked skipp
    val newcalls = newpcalls.map(t => if(t._1.skipp) t._2 else Nil)
    // Each call must map to exactly one expression per mapped operation, because the split below
    // picks them out by index.
    if(newcalls.exists(_.length != len))
      throw Typeerror(List("Length of calls does not fit to length of defops after mapping"))
    val newcalledops = calledops.flatMap(o => o.apply_mapping(mapp, genvars, actvars))
    if(newreccalls.exists(_.exists(_.length != len)))
      throw Typeerror(List("Length of reccalls does not fit to length of defops after mapping"))
    val newresid = ApplyMapping.apply_mapping_optresiduum(optresiduum, mapp, genvars, actvars)
    // With two mapped operations, two RecDefs result; the second takes element 1 of every calls
    // and reccalls list, while calledops and the residuum are shared by both.
    return List.range(0, len).map(i =>
      RecDef(defops(i), rank, recposses, deflemmas, newcalls.map(_(i)), newreccalls.map(_.map(_(i))), newcalledops, newresid))
  }
}
