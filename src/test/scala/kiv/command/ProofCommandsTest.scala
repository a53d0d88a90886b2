/*
 * Drives proofs through Devinfo commands on a fixture project p1 with the lemmas lem, lem2 and
 * lem3. prove takes lem to a closed proof. The tests write a LaTeX protocol of it, save and replay
 * it on lem2, or open lem3 and apply rules from a goal's context menu, queueing each dialog answer
 * before the popup asks. Opening the fixture changes the working directory, which is restored
 * after each test.
 */
package kiv.command

import kiv.communication.{OnechoiceDialogCommand, TheCommandQueue}
import kiv.fileio.file
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.printer.Prettyprint.xpp
import kiv.proof.GoalinfoFct
import kiv.rule.{Fmapos, Fmaposarg, Oktestres, Rightloc}
import org.junit.Assert.assertEquals
import org.junit.{After, Test}

class ProofCommandsTest {
  private val oldpwd = file.pwd
  private val p1 = new ProjectFixture(
    "specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem;\n  variables x : elem;\nend specification\n",
    "lemmas\n  lem : p(x) or p(c) ⊦ p(c) or p(x);\n  lem2 : p(c) or p(x) ⊦ p(x) or p(c);\n  lem3 : x = c, p(x) ⊦ p(c);\n")

  @After def back(): Unit = file.cd(oldpwd)

  /** The proof of lem: a case distinction by the heuristic, a disjunction by hand, the simplifier. */
  private def prove(d0: Devinfo): Devinfo = {
    val d1 = d0.BeginProofExt("lem", false, false, true)
    assertEquals("p(x) or p(c) ⊦ p(c) or p(x)", xpp(d1.devinfoseq))
    // The case distinction leaves two open goals; the later rules act on the current one.
    val d2 = d1.devinput_heuristic_arg(List("pl case distinction"), Some(false))
    assertEquals(2, d2.devinfosysinfo.sysopengoals)
    // disjunction right at succedent position 1 splits p(c) or p(x) into two formulas.
    val d3 = d2.ApplyRuleArg(Applyrulecmdparam(true, "disjunction right", Fmaposarg(Fmapos(Rightloc, 1)),
                                           GoalinfoFct.interactive_heu(), Oktestres))
    assertEquals("p(x) ⊦ p(c), p(x)", xpp(d3.devinfoseq))
    // Each simplifier call closes one of the two remaining goals.
    val d4 = d3.ApplyRule("simplifier").ApplyRule("simplifier")
    assertEquals(0, d4.devinfosysinfo.sysopengoals)
    d4
  }

  @Test(timeout = 120000) def proofIsDrivenAndWrittenAsLatexProtocol(): Unit = {
    prove(p1.open).LatexProofProtocol
    val text = p1.read("specs/elem/proofs/lem-protocol.tex")
    // Protocol lines start with \noindent and a space, ten characters that drop(10) removes; the
    // text up to the colon is kept, for example 1.1 disjunction right.
    assertEquals(List("1 case distinction", "1.1 disjunction right", "1.1.1 simplifier", "1.2 simplifier"),
                 text.split("\n").toList.filter(_.startsWith("\\noindent ")).map(_.drop(10).takeWhile(_ != ':')))
  }

  @Test(timeout = 120000) def savedProofIsReplayedOnAnotherGoal(): Unit = {
    // The unit is saved before the proof is closed, so ReplayProof can read lem's proof for lem2.
    // The replay closes every goal and leaves the state no longer a goal state.
    val d = prove(p1.open).SaveUnit.CloseProof(false).BeginProofExt("lem2", false, false, true).ReplayProof("lem", None)
    assertEquals(0, d.devinfosysinfo.sysopengoals)
    assertEquals(false, d.devinfosysinfo.sysstate.isInstanceOf[Goalstate])
  }

  @Test(timeout = 120000) def contextMenuAppliesTheRuleChosenForTheClickedFormula(): Unit = {
    val d = p1.open.BeginProofExt("lem3", false, false, true)
    // The answer is queued before openGoalPopup asks, which takes it as the rule chosen for the
    // clicked formula.
    TheCommandQueue.send(OnechoiceDialogCommand(Some((("flip equation", 0), "OK"))))
    assertEquals("c = x, p(x) ⊦ p(c)", xpp(d.openGoalPopup(false, List(0, 0, 0)).devinfoseq))
    TheCommandQueue.send(OnechoiceDialogCommand(Some((("weakening", 0), "OK"))))
    // Weakening at the other position drops the succedent formula.
    assertEquals("x = c, p(x) ⊦ ", xpp(d.openGoalPopup(false, List(1, 0, 0)).devinfoseq))
  }
}
