package kiv.smt

import kiv.expr.{Op, TyCo, Type}

/* Native sets (rather than aldata-style coded ones): an instance of the predefined set
   specification, its operations and the union operations of a set-union instance. */
case class SetInstance(instname: String, sort: TyCo, elem: Type,
                       empty: Op, insert: Op, cardinality: Op, subset: Op, elemof: Op,
                       one: Op, union: Op, unionOps: Option[UnionOps]) extends AnyDatatype {
  def getOps(): Set[Op] =
    Set(empty, insert, cardinality, subset, elemof, one, union) ++ unionOps.map(_.ops).getOrElse(Set())
}
