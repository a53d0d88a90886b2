/*
 * Builds congruences from formulas parsed against a small signature and asks whether they entail
 * further formulas: equal arguments under function applications, associative and commutative and
 * and or, negated atoms, implication with a true premise, and inconsistency. build and entails
 * share one empty constants map and ignore the rules they register.
 */
package kiv.congruence

import kiv.expr.Expr
import kiv.parser.Parse
import kiv.rewrite.SideConds
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

class CongruenceTest {
  private val csig = Parse.parse_spec("""specification
  sorts elem;
  constants c : elem;
  functions f : elem → elem; g : elem × elem → elem;
  predicates p : elem;
  variables x, y: elem; b, b0, b1, b2: bool;
end specification""", "elem", Nil).currentsig

  private def ex(s: String): Expr = Parse.parse_expr(s, Nil, csig)
  private val constants = ConstantsMap.empty
  private def build(fmas: String*) =
    Congruence.build(SideConds.from(fmas.toList.map(ex)), constants, registerRule = _ => ())
  private def entails(cc: Congruence, fma: String) = cc.checkSideConds(SideConds.from(List(ex(fma))), constants, _ => ())

  @Test def equalArgumentsGiveEqualApplications(): Unit = {
    val cc = build("x = y", "f(x) = c", "p(g(c, y))")
    assertTrue(entails(cc, "f(y) = c"))
    assertTrue(entails(cc, "p(g(f(x), x))"))
    assertFalse(entails(cc, "f(c) = c"))
    assertFalse(entails(cc, "p(c)"))
    // With y = x and f(x) = c, g(f(x), y) and g(c, x) fall into one class, so their canonical
    // forms match.
    assertEquals(cc.canonical(ex("g(f(x), y)"), constants, _ => ()), cc.canonical(ex("g(c, x)"), constants, _ => ()))
  }

  @Test def conjunctionAndDisjunctionAreAssociativeAndCommutative(): Unit = {
    val cc = build("b = (b0 and b1)", "b1 = (b2 or b0)")
    assertTrue(entails(cc, "b = (b1 and b0)"))
    // b1 is b2 or b0, which commutes to b0 or b2, so b equals b0 and (b0 or b2).
    assertTrue(entails(cc, "b = (b0 and (b0 or b2))"))
    assertTrue(entails(cc, "(b and b2) = (b2 and b1 and b0)"))
    assertFalse(entails(cc, "b = (b0 or b1)"))
  }

  @Test def negatedConditionsAreKeptApart(): Unit = {
    val cc = build("x = y", "¬ p(x)")
    assertTrue(entails(cc, "¬ p(y)"))
    // Only p(x) is known to be false; nothing is known about f(x) = c.
    assertFalse(entails(cc, "¬ f(x) = c"))
  }

  @Test def implicationWithTruePremiseEqualsItsConclusion(): Unit =
    assertTrue(entails(build("b0"), "(b0 → b1) = b1"))

  @Test def inconsistentCongruenceEntailsEverything(): Unit = {
    val cc = build("x = y", "¬ x = y")
    assertFalse(cc.isConsistent)
    // With x = y and its negation both given, the congruence is inconsistent and every query
    // holds, while a single equation stays consistent.
    assertTrue(entails(cc, "f(c) = c"))
    assertTrue(build("f(x) = c").isConsistent)
  }
}
