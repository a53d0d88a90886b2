/*
 * Checks how formula positions and rule arguments of a replayed step carry over from an old goal
 * to a changed one under the renaming of x to y. A formula is found again when its renamed form
 * occurs in the new goal, even at another position. An argument that names a formula no longer
 * there yields None.
 */
package kiv.proofreuse

import kiv.expr.Xov
import kiv.parser.Parse
import kiv.rule.{Emptyarg, Fmapos, Fmaposarg, Fmaposlistarg, Leftloc, Rightloc, Termarg}
import org.junit.Assert.assertEquals
import org.junit.Test

class ReplayAdjustTest {
  private val csig = Parse.parse_spec("""specification
  sorts elem;
  constants c : elem;
  predicates p : elem; q : elem;
  variables x, y: elem;
end specification""", "elem", Nil).currentsig

  private def seq(s: String) = Parse.parse_seq(s, Nil, csig)
  private def xov(s: String) = Parse.parse_expr(s, Nil, csig).asInstanceOf[Xov]
  private val old = seq("p(x), x = c ⊦ q(x)")
  private val ren = Some((List(xov("x")), List(xov("y"))))

  @Test def oldFormulaIsFoundAgainAfterRenaming(): Unit = {
    val moved = seq("y = c, p(y) ⊦ q(y)")
    // Old left formula 2, x = c, becomes y = c after renaming and is now left formula 1.
    assertEquals(Some(Fmapos(Leftloc, 1)), ReplayAdjust.adjust_fmapos(old, moved, Fmapos(Leftloc, 2), ren))
    assertEquals(Some(Fmaposarg(Fmapos(Rightloc, 1))), ReplayAdjust.adjust_rulearg(Fmaposarg(Fmapos(Rightloc, 1)), old, moved, ren))
    assertEquals(Some(Termarg(Parse.parse_expr("y", Nil, csig))), ReplayAdjust.adjust_rulearg(Termarg(xov("x")), old, moved, ren))
    // p(x) renamed to p(y) is not in the new antecedent, so there is no position.
    assertEquals(None, ReplayAdjust.adjust_fmapos(old, seq("y = c, q(c) ⊦ q(y)"), Fmapos(Leftloc, 1), ren))
  }

  @Test def argumentWithALostFormulaIsNotReplayed(): Unit = {
    val changed = seq("p(y) ⊦ q(y)")
    val arg = Fmaposlistarg(List(Fmapos(Leftloc, 1), Fmapos(Leftloc, 2)))
    // Left formula 2, x = c, is gone from changed, so the whole list fails although p(y) is still
    // found.
    assertEquals(None, ReplayAdjust.adjust_rulearg(arg, old, changed, ren))
    // Emptyarg refers to no formula and comes through unchanged.
    assertEquals(Some(Emptyarg), ReplayAdjust.adjust_rulearg(Emptyarg, old, changed, ren))
  }
}
