/*
 * Tests heuristics on goals built by TestGoal.goal: single steps of a heuristic looked up by name,
 * failure when a heuristic has nothing to do, selection by name through SelectHeuristicsCommand,
 * and heuristics running once switched on and after user steps. prems renders the open premises as
 * strings for comparison.
 */
package kiv.heuristic

import kiv.communication.SelectHeuristicsCommand
import kiv.kivstate.Devinfo
import kiv.rule.TestGoal._
import kiv.util.Failure
import org.junit.Assert._
import org.junit.Test

class HeuristicTest {

  /**
   * Looks up the heuristic by name and applies the third component of the entry to the goal's
   * sequent, goal info and devinfo. get throws when the name is unknown.
   */
  private def step(name: String, str: String) = {
    val devinfo = goal(str)
    Heuristics.find_heuristic(name).get._3(devinfo.devinfoseq, devinfo.devinfogoalinfo, devinfo)
  }

  @Test def caseDistinctionHeuristicSplitsADisjunction(): Unit = {
    val devinfo = step("pl case distinction", "n = m ∨ n = zero ⊦ m = n")
    assertEquals(List("n = m ⊦ m = n", "n = zero ⊦ m = n"), prems(devinfo))
    // One application of the heuristic is counted.
    assertEquals(List(("pl case distinction", 1)), devinfo.devinfoctree.heuscount)
  }

  @Test def loopAndConditionalHeuristics(): Unit = {
    val loop = "⟨while ¬ n = zero do n := pred(n)⟩ (n = zero)"
    // Under ¬ n = zero, unwind runs the loop body once before the loop.
    assertEquals(List("not n = zero\n⊦ ⟨n := pred(n); while not n = zero do n := pred(n)⟩ (n = zero; default: false)"),
      prems(step("unwind", "¬ n = zero ⊦ " + loop)))
    assertEquals(List("n = zero ⊦ n = zero"), prems(step("loop exit", "n = zero ⊦ " + loop)))
    // One premise is made for each branch of the conditional term.
    assertEquals(List("n = m ⊦ zero = zero", "not n = m ⊦ n = zero"), prems(step("if-then-else split", "⊦ (n = m ⊃ zero ; n) = zero")))
  }

  // switched on, the chosen heuristics run on the current goal, and after a step of the user on the goals it leaves
  @Test def heuristicsRunWhenSwitchedOnAndAfterEachStep(): Unit = {
    // Selects pl case distinction as the only heuristic; the tests start it afterwards with
    // EnableHeuristics(true).
    def off(str: String) = SelectHeuristicsCommand(Some((Some(true), List("pl case distinction")))).apply(goal(str)).asInstanceOf[Devinfo]
    def step(d: Devinfo, rule: String, arg: kiv.rule.Rulearg) =
      d.ApplyRuleArg(kiv.command.Applyrulecmdparam(true, rule, arg, "interactive", kiv.rule.Oktestres))
    val cut = step(off("⊦ m = n"), "cut formula", kiv.rule.Fmaarg(fma("n = m ∨ n = zero")))
    assertEquals(List("n = m or n = zero ⊦ m = n", "⊦ n = m or n = zero, m = n"), prems(cut))
    // Goal 2 has no disjunction on the left, so switching on changes nothing. Goal 1 in the next
    // line does have one and is split.
    assertEquals(prems(cut), prems(cut.SwitchGoal(2).EnableHeuristics(true)))
    assertEquals(List("n = m ⊦ m = n", "n = zero ⊦ m = n", "⊦ n = m or n = zero, m = n"), prems(cut.SwitchGoal(1).EnableHeuristics(true)))
    val on = step(off("⊦ m = n ∧ (n = m ∨ n = zero → m = n)"), "conjunction right", kiv.rule.Fmaposarg(R(1))).SwitchGoal(2).EnableHeuristics(true)
    // Implication right leaves n = m ∨ n = zero ⊦ m = n, and the heuristic, being on, splits it
    // right away.
    assertEquals(List("⊦ m = n", "n = m ⊦ m = n", "n = zero ⊦ m = n"), prems(step(on, "implication right", kiv.rule.Fmaposarg(R(1)))))
  }

  @Test def heuristicWithNothingToDoFails(): Unit =
    for (name <- List("pl case distinction", "if-then-else split", "unwind", "loop exit"))
      // None of the four can act on n = m ⊦ m = n; each one has to fail.
      try { step(name, "n = m ⊦ m = n"); fail(name) } catch { case Failure => () }

  // the names under which the heuristics record their steps select them (as the strategy window and
  // a unit's heuristics file name them), in that order; a name that is no heuristic is refused
  @Test def heuristicsAreSelectedByTheirNames(): Unit = {
    val names = List("unwind", "omega", "loop exit", "if-then-else split", "pl case distinction",
                     "dl case distinction", "PLUnfold", "Replay")
    def select(names: List[String]) = SelectHeuristicsCommand(Some((Some(true), names))).apply(goal("n = m ⊦ m = n"))
    // The selection keeps the order of the given names.
    assertEquals(names, select(names).asInstanceOf[Devinfo].devinfosysinfo.currentheuristics.map(_._1))
    // A single unknown name makes the whole selection fail.
    try { select(List("unwind", "symbolic execution")); fail() } catch { case Failure => () }
  }
}
