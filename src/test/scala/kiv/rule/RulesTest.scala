package kiv.rule

import kiv.instantiation.Instlist
import kiv.proof.TreeConstrs.mkseq
import kiv.rule.TestGoal._
import kiv.util.Failure
import org.junit.Assert._
import org.junit.Test

class RulesTest {

  private def fails(body: => Any): Unit =
    try { body; fail("the rule applied") } catch { case Failure => () }

  @Test def conjunctionRightSplitsTheGoal(): Unit = {
    val devinfo = apply(goal("n = m ⊦ succ(n) = succ(m) ∧ m = n"), "conjunction right", Fmaposarg(R(1)))
    assertEquals(List("n = m ⊦ succ(n) = succ(m)", "n = m ⊦ m = n"), prems(devinfo))
    assertEquals(2, devinfo.devinfosysinfo.sysopengoals)
  }

  @Test def quantifierRules(): Unit = {
    val all = goal("∀ n. n = m ⊦ zero = m")
    assertEquals(List("zero = m, ∀ n. n = m ⊦ zero = m"),
      prems(apply(all, "all left", Exrarg(L(1), Quanttermlist(List(fma("zero")))))))
    assertEquals(List("zero = m ⊦ zero = m"),
      prems(apply(all, "all left", Exrarg(L(1), Extquanttermlist(List(fma("zero")), false, true, false)))))
    assertEquals(List("⊦ m = m, ∃ n. n = m"),
      prems(apply(goal("⊦ ∃ n. n = m"), "exists right", Exrarg(R(1), Quanttermlist(List(fma("m")))))))
    // the bound variable is renamed where it is free in the goal
    assertEquals(List("n = zero ⊦ n0 = n0"), prems(apply(goal("n = zero ⊦ ∀ n. n = n"), "all right", Fmaposarg(R(1)))))
    assertEquals(List("n0 = m ⊦ m = n"), prems(apply(goal("∃ n. n = m ⊦ m = n"), "exists left", Fmaposarg(L(1)))))
  }

  @Test def cutCaseDistinctionAndWeakening(): Unit = {
    assertEquals(List("m = zero, n = m ⊦ m = n", "n = m ⊦ m = zero, m = n"),
      prems(apply(goal("n = m ⊦ m = n"), "cut formula", Fmaarg(fma("m = zero")))))
    assertEquals(List("n = m ⊦ m = n", "n = zero ⊦ m = n"),
      prems(apply(goal("n = m ∨ n = zero ⊦ m = n"), "case distinction", Fmaposarg(L(1)))))
    assertEquals(List("n = m ⊦ k = n"),
      prems(apply(goal("n = m, m = k ⊦ m = n, k = n"), "weakening", Fmaposlistarg(List(L(2), R(1))))))
  }

  @Test def programRules(): Unit = {
    val loop = "⟨while ¬ n = zero do n := pred(n)⟩ (n = zero)"
    assertEquals(List("⊦ n = n"), prems(apply(goal("⊦ ⟨skip⟩ (n = n)"), "skip right", Fmaposarg(R(1)))))
    assertEquals(List("not n = zero ⊦ ⟨n := pred(n); while not n = zero do n := pred(n)⟩ (n = zero)"),
      prems(apply(goal("¬ n = zero ⊦ " + loop), "while unwind right", Fmaposarg(R(1)))))
    assertEquals(List("n = zero ⊦ n = zero"), prems(apply(goal("n = zero ⊦ " + loop), "while exit right", Fmaposarg(R(1)))))
    // the test of the loop must follow from the goal
    fails(apply(goal("⊦ " + loop), "while unwind right", Fmaposarg(R(1))))
    assertEquals(List("⊦ false"), prems(apply(goal("⊦ ⟨abort⟩ (n = n)"), "abort right", Fmaposarg(R(1)))))
  }

  @Test def axiomClosesTheGoal(): Unit = {
    val devinfo = apply(goal("n = m ⊦ n = m"), "axiom", Emptyarg)
    assertEquals(Nil, prems(devinfo))
    assertEquals(0, devinfo.devinfosysinfo.sysopengoals)
  }

  @Test def ruleThatDoesNotApplyFails(): Unit = {
    fails(apply(goal("n = m ⊦ m = n"), "axiom", Emptyarg))
    fails(apply(goal("n = m ⊦ m = n"), "conjunction left", Fmaposarg(L(1))))
    fails(apply(goal("n = m ⊦ m = n"), "no such rule", Emptyarg))
  }

  @Test def applyLemmaInstantiatesByMatching(): Unit = {
    val arg = ApplyLemmaarg(None, "sel-pred", mkseq(Nil, Nil), Instlist(Map.empty, Map.empty), false)
    val devinfo = apply(goal("⊦ pred(succ(zero)) = zero"), "apply lemma", arg)
    // the theorem, its precondition, and the goal with its instance (already there: false)
    assertEquals(List("⊦ pred(succ(n0)) = n0", "⊦ true, pred(succ(zero)) = zero", "false ⊦ pred(succ(zero)) = zero"),
      prems(devinfo))
    assertEquals(1, devinfo.devinfoctree.rulecount("apply lemma"))
    fails(apply(goal("⊦ pred(succ(zero)) = zero"), "apply lemma", arg.copy(applylemmaname = "nosuch")))
  }

  @Test def proofLemmaOnItsOwnBranchFails(): Unit = {
    val devinfo = apply(goal("n = m ∨ n = zero ⊦ m = n"), "disjunction left", Fmaposarg(L(1)))
    fails(apply(devinfo, "apply proof lemma", Intsarg(Nil)))
  }

  @Test def rulesThatCommandsAndHeuristicsNameAreRegistered(): Unit =
    for (name <- List("apply lemma", "induction", "apply proof lemma", "unfold", "weakening", "cut formula",
                      "case distinction", "simplifier", "while unwind right", "loop exit left", "omega right"))
      assertEquals(name, KivRules.get_rule(name, KivRules.allrulebags).name)
}
