package kiv.rule

import kiv.expr.{TyOv, Type}
import kiv.spec.Gen

/** The generated-by clauses of a specification's sorts. */
object Structure {

  /** The clauses that generate the sort, each with the instance of its type variables that gives it. */
  def find_gens(gens: List[Gen], sort: Type): List[(Gen, Map[TyOv, Type])] =
    for {
      gen <- gens
      gensort <- gen.gensortlist
      tysubst <- gensort.mtch_type(sort, Map[TyOv, Type]()).toList
    } yield (gen, tysubst)
}
