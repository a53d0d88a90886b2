package kiv.simplifier

import kiv.proof.{Goalinfo, Lemmagoaltype, Maingoaltype}
import kiv.rule.Emptyarg
import kiv.rule.TestGoal._
import org.junit.Assert._
import org.junit.Test

class SimplifierTest {

  private def simplify(str: String) = apply(goal(str), "simplifier", Emptyarg)

  @Test def rewriteRuleClosesTheGoal(): Unit = {
    val devinfo = simplify("succ(n) = succ(m) ⊦ n = m")
    // the theorem used stands as a premise of the step, a goal of its own kind
    assertEquals(List("⊦ succ(n0) = succ(n1) <-> n0 = n1"), prems(devinfo))
    assertEquals(List(Lemmagoaltype), devinfo.get_unitinfo.unitinfoseqinfo.map(_.goaltype))
    assertEquals(0, devinfo.devinfosysinfo.sysopengoals)
  }

  @Test def rulesOfEqualitiesAndPredicates(): Unit = {
    // an equation of the succedent that a rule makes false is dropped; the rest is kept, negated in the antecedent
    assertEquals(List("⊦ not zero = succ(n0)", "not n = m ⊦ "), prems(simplify("⊦ zero = succ(n) ∨ n = m")))
    assertEquals(List("⊦ not zero = succ(n0)"), prems(simplify("succ(n) = zero ⊦ ")))
    assertEquals(List("⊦ pred(succ(n0)) = n0"), prems(simplify("⊦ pred(succ(n)) = n")))
  }

  @Test def sideFormulasAndLogic(): Unit = {
    assertEquals(Nil, prems(simplify("n = m ⊦ m = n")))
    // an equation of the antecedent gives its variable a value, also below a quantifier that does not bind it
    assertEquals(List("⊦ pred(succ(n0)) = n0"), prems(simplify("succ(m) = n ⊦ pred(n) = m")))
    assertEquals(List("n = m ⊦ ∃ k. k = m"), prems(simplify("n = m ⊦ ∃ k. k = n")))
    assertEquals(Nil, prems(simplify("⊦ ∀ n. succ(n) = succ(n)")))
    assertEquals(Nil, prems(simplify("n = m ∧ m = k ⊦ m = n ∨ k = zero")))
  }

  @Test def forwardRuleAddsItsConclusion(): Unit = {
    val spec = kiv.parser.Parse.parse_spec("specification\n  sorts elem;\n  predicates p, q : elem;\n  variables a, b : elem;\nend specification\n", "pq", Nil)
    val forward = List(("pq", "p(a) ⊦ q(a)", "localforward"))
    assertEquals(List("p(a) ⊦ q(a)"), prems(apply(goal("p(b) ⊦ q(b)", forward, spec), "simplifier", Emptyarg)))
    assertEquals(List("not q(b) ⊦ "), prems(apply(goal("⊦ q(b)", forward, spec), "simplifier", Emptyarg)))
  }

  @Test def sideFormulaOfAVariableIsNotUsedBelowABinderOfIt(): Unit = {
    val spec = kiv.parser.Parse.parse_spec("specification\n  sorts elem;\n  predicates p : elem;\n  variables a : elem;\nend specification\n", "p", Nil)
    // p(a) of the antecedent says nothing of the bound a
    assertEquals(List("p(a) ⊦ ∃ a. not p(a)"), prems(apply(goal("p(a) ⊦ ∃ a. not p(a)", Nil, spec), "simplifier", Emptyarg)))
  }

  @Test def ruleWithAnAssociativeFunctionInsideAppliesModuloAssociativity(): Unit = {
    val spec = kiv.parser.Parse.parse_spec("specification\n  sorts elem;\n  functions f : elem × elem → elem; g : elem → elem;\n  variables a, b, c : elem;\nend specification\n", "fg", Nil)
    val rules = List(("assoc", "⊦ f(f(a, b), c) = f(a, f(b, c))", "ls"), ("gf", "⊦ g(f(a, b)) = b", "ls"))
    // the rule's associative term f(a, b) matches f(c, f(a, b)) with a := c, b := f(a, b)
    val devinfo = apply(goal("⊦ g(f(c, f(a, b))) = f(a, b)", rules, spec), "simplifier", Emptyarg)
    assertEquals(List("⊦ g(f(a, b)) = b", "⊦ f(f(a, b), c) = f(a, f(b, c))"), prems(devinfo))
    assertEquals(0, devinfo.devinfosysinfo.sysopengoals)
  }

  @Test def goalWithoutRulesToApplyStays(): Unit = {
    val devinfo = simplify("n = m ⊦ k = zero")
    assertEquals(List("n = m, not k = zero ⊦ "), prems(devinfo))
    assertEquals(List(Maingoaltype), devinfo.get_unitinfo.unitinfoseqinfo.map(_.goaltype))
  }

  @Test def predicateLogicTestOfASequentWithoutFormulaInfos(): Unit = {
    val sysinfo = goal("⊦ n = n").devinfosysinfo
    def premno(str: String) = kiv.parser.Parse.parse_seq(str, Nil, kiv.signature.GlobalSig.readcurrentsig)
      .predlogic_test(Goalinfo.default_goalinfo(), sysinfo)._1.premno
    assertEquals(0, premno("succ(n) = succ(m) ⊦ n = m"))
    assertEquals(1, premno("n = m ⊦ k = zero"))
  }
}
