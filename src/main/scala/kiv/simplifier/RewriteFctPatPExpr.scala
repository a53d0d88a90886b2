/*
 * Does the same dispatch for patterns: PatExpr and PatProg delegate, while PatPAp gets a fixed
 * value.
 */
package kiv.simplifier

import kiv.mvmatch._
import kiv.util.Hashval

trait RewriteFctPatPExpr { this : PatPExpr =>

  def rw_hash_string_patpexpr : Hashval =
    this match { case a : PatExpr => a.rw_hash_string_ext_patexpr
                 case a : PatProg => a.rw_hash_string_patprog
                 case _ : PatPAp => Hashval.hashval_pap }

}
