/*
 * Applies the expression path functions to sequents. A path starts with 0 for the antecedent or 1
 * for the succedent, then 0, then the formula index counted from 0; the rest of the path is
 * followed inside that formula.
 */
package kiv.rule

import kiv.expr._
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.rewrite._
import kiv.util.Basicfuns._
import kiv.simplifier.Csimprule

trait RewriteLemmaSeq {
  this: Seq =>

  /**
   * Each candidate's remaining path is replaced by the sequent path that leads to it. For example,
   * with path 0,0,2,1,0,3, a candidate with remaining path 3 gets 0,0,2,1,0, and a candidate with
   * nothing remaining gets the whole path.
   */
  def find_expr_to_path(path: List[Int]): (List[(Expr, List[Int])], Boolean) =
    if (path.length < 3) fail
    else
      path match {
        case carpath :: cadrpath :: caddrpath :: restpath =>
          if (carpath > 1) fail
          else if (cadrpath != 0) fail
          else {
            val fmalist = if (carpath == 0) this.ant else this.suc
            // A formula index beyond the end of the list fails.
            if (fmalist.length < 1 + caddrpath) fail
            else {
              val (res, inprog) = fmalist(caddrpath).find_expr_to_path_h(restpath)
              (res.map(x_remp => {
                val resl = x_remp._2.length
                if (0 == resl) {
                  (x_remp._1, path)
                }
                else (x_remp._1, path.take(path.length - resl))
                }),
                inprog)
            }
          }
      }

  def replace_expr_at_path(pat_xpr: Expr,
                           new_xpr: Expr,
                           path: List[Int],
                           acilist: ACIList): (Seq, List[Csimprule], Boolean) =
    if (path.length < 3) fail
    else
      path match {
        case carpath :: cadrpath :: caddrpath :: restpath =>
          if (carpath > 1) fail
          else if (cadrpath != 0) fail
          else {
            val fmalist = if (carpath == 0) this.ant else this.suc
            if (fmalist.length < 1 + caddrpath) fail
            else {
              val new_sub = fmalist(caddrpath).replace_expr_at_path_h(pat_xpr, new_xpr, restpath, acilist)
              // set counts from 1, hence 1 + caddrpath; the other side of the sequent is kept
              // unchanged.
              val new_fl = set(1 + caddrpath, new_sub._1, fmalist)
              (mkseq(if (carpath == 0) new_fl else this.ant,
                if (carpath == 0) this.suc else new_fl), new_sub._2, new_sub._3)
            }
          }
      }
}
