package kiv.proof

import kiv.expr.Expr
import kiv.rule.Fmapos
import kiv.util.ListFct

trait TreeFctSeq {
  this: Seq =>

  /**
   * The position (from 1) of the induction hypothesis in the antecedent: in a main goal it
   * follows the main formulas, in any other goal it is the last formula.
   */
  def get_indhyppos(goalinfo : Goalinfo) : Int =
    if (goalinfo.goaltype == Maingoaltype) goalinfo.antmainfmano + 1 else ant.length

  /** The induction hypothesis of the goal. */
  def get_indhyp(goalinfo : Goalinfo) : Expr = ant(get_indhyppos(goalinfo) - 1)

  /** Whether the antecedent formula at pos (from 1) is the induction hypothesis of the goal. */
  def has_indhyp_at_pos(goalinfo : Goalinfo, pos : Int) : Boolean =
    goalinfo.indhypp && get_indhyppos(goalinfo) == pos

  /** The rotate step that moves the formulas at the positions to the front of their sides. */
  def rotate_fmas_tree(fmaposses : List[Fmapos]) : Tree = ListFct.rotate_rule(fmaposses, this)
}
