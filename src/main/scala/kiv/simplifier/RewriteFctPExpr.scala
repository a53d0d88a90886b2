/*
 * Picks the rewrite hash value by kind: Expr and Prog delegate, while PAp gets a fixed value.
 */
package kiv.simplifier

import kiv.expr.{Expr, PAp, PExpr}
import kiv.prog.Prog
import kiv.util.Hashval

trait RewriteFctPExpr { this : PExpr =>

  def rw_hash_string : Hashval =
    this match { case a : Expr => a.rw_hash_string_ext
                 case a : Prog => a.rw_hash_string_prog
                 case _ : PAp => Hashval.hashval_pap }

}
