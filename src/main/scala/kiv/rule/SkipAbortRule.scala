/*
 * Rules for WPFma formulas whose leading statement is skip or abort, each with a left and a right
 * object bound to that location. check picks the formula, modify builds the replacement formulas,
 * and update passes to generic_update_fun.
 */
package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.signature.GlobalSig

class SkipRule(loc: Fmaloc, name: String) extends SimpleRule(loc, false, name, Set(Maingoaltype)) {

  import RuleGenerator.generic_update_fun

  def check(e: Expr, d: Devinfo) = e.WPFmap && e.leading_seq_stm_phi.skipp

  def modify(phi0: Expr, restseq: Seq, devinfo: Devinfo) = {
    val phi = phi0.asInstanceOf[WPFma]

    // Passing None as the replacement drops the leading skip, leaving a single successor formula.
    val fma = phi.repl_leading_stm_wpfma(None)
    List(fma)
  }

  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg) =
    generic_update_fun(tree, goalinfo, restargs)
}

object SkipLeft extends SkipRule(Leftloc, "skip left")

object SkipRight extends SkipRule(Rightloc, "skip right")

class AbortRule(loc: Fmaloc, name: String) extends SimpleRule(loc, false, name, Set(Maingoaltype)) {

  import RuleGenerator.generic_update_fun

  def check(e: Expr, d: Devinfo) = e.WPFmap && e.leading_seq_stm_phi.abortp

  def modify(phi: Expr, restseq: Seq, devinfo: Devinfo) = {

    val leftp = location.leftlocp;
    // a diamond on the left or a box on the right closes the goal
    val closing = if (leftp != phi.boxp) true else false;
    // When the goal does not close, a box on the left becomes true and a diamond on the right
    // becomes false; closing cases return Nil.
    if (!closing) {
      List(if (phi.boxp) GlobalSig.true_op else GlobalSig.false_op)
    }
    else Nil
  }

  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg) =
    generic_update_fun(tree, goalinfo, restargs)
}

object AbortLeft extends AbortRule(Leftloc, "abort left")

object AbortRight extends AbortRule(Rightloc, "abort right")
