/*
 * Defines a proof rule that rewrites a formula whose leading statement is atomic into a
 * conditional that runs the body only when its guard holds. The two objects differ only in formula
 * side and rule name.
 */
package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.proof._
import kiv.rule.RuleGenerator._

class AtomicRule(_location: Fmaloc)
    extends SimpleRule(_location,
                       false,
                       "atomic" + " " + (if (_location == Rightloc) "right" else "left"),
                       Set(Maingoaltype)) {

  /**
   * This check guards the casts to Atomic and WPFma in modify_atomic.
   */
  def check(e: Expr, d: Devinfo) = e.WPFmap && e.leading_seq_stm_phi.atomicp

  def modify(phi: Expr, restseq: Seq, devinfo: Devinfo) = modify_atomic(phi, devinfo)

  // replaces the leading atomic statement by "if simplebxp then prog else abort"
  def modify_atomic(e: Expr, d: Devinfo) = {
    val atom = e.leading_seq_stm_phi.asInstanceOf[Atomic]
    val newprog = If(atom.simplebxp, atom.prog, Abort)
    val newe = e.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(newprog))
    // A single-element list, so the rule yields exactly one new formula.
    List(newe)
  }

  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg) =
    generic_update_fun(tree, goalinfo, restargs)
}

object AtomicRight extends AtomicRule(Rightloc)

object AtomicLeft extends AtomicRule(Leftloc)
