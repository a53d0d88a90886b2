package kiv.proofreuse

import kiv.expr._

trait MakePolymorphicPExpr { this: PExpr =>
  //This and all subterms are made polymorphic
  def mk_polymorphic(elemna: String):PExpr

  /**
   * polycheck_seq calls this on every formula, after the duplicate-symbol check.
   */
  def check_types: Unit
}
