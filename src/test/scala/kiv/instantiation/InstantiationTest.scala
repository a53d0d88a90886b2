/*
 * Tests finding instances for quantifiers, finding formulas in Fssorted, unification and
 * normalizing nat comparisons, on expressions parsed against a small signature csig. Instance
 * search runs with the plain data simplifier data and the default options.
 */
package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Heuinteractivetype
import kiv.kivstate.Options
import kiv.parser.Parse
import kiv.signature.{Currentsig, GlobalSig}
import kiv.simplifier.Datasimpstuff
import kiv.spec.PredefSpecs
import org.junit.Assert._
import org.junit.Test

class InstantiationTest {
  private val csig: Currentsig = Parse.parse_sig("signature sorts elem; constants c, d : elem; functions f : elem → elem; " +
    "predicates p : elem; q : elem × elem; variables x, y, z : elem; end signature", Nil).csigtosig.toCurrentsigWithKeep
  private def parse(s: String): Expr = Parse.parse_expr(s, Nil, csig)
  private def xov(s: String): Xov = parse(s).asInstanceOf[Xov]
  private def seq(s: String) = Parse.parse_seq(s, Nil, csig)
  private val (simp, opts) = (Datasimpstuff.datanosimp, Options.default_options)

  @Test def quantifierInstancesFromTheSequent(): Unit = GlobalSig.withCurrentSig(csig, {
    val s = seq("∀ x. p(x) → q(x, y), p(c) ⊦ q(c, y)")
    // The ∀ formula on the left is at position 1, and p(c) in the antecedent suggests the instance
    // x := c.
    val res = s.find_all_left_substitutions(1, s.ant.head, simp, opts, (Nil, Nil), Heuinteractivetype)
    assertEquals(List(Substlist(List(xov("x")), List(parse("c")))), res.map(_.substreslist))
    val s2 = seq("p(d) ⊦ ∃ x. p(x) ∧ q(x, x), q(d, d)")
    // The same search for an ∃ in the succedent, where p(d) gives x := d.
    val res2 = s2.find_ex_right_substitutions(1, s2.suc.head, simp, opts, (Nil, Nil), Heuinteractivetype)
    assertEquals(List(Substlist(List(xov("x")), List(parse("d")))), res2.map(_.substreslist))
  })

  @Test def formulaMatchingAnEasyRuleIsFound(): Unit = GlobalSig.withCurrentSig(csig, {
    val easyeq = parse("x = x")
    // f(c) = f(c) fits the easy rule x = x, so that rule is returned along with true.
    assertEquals((easyeq, true), Fssorted(Nil, Nil, Nil, Nil, Nil).find_fssorted(parse("f(c) = f(c)"), (List(easyeq), Nil)))
  })

  @Test def boxFormulasAreFoundAmongTheProgramFormulas(): Unit = GlobalSig.withCurrentSig(csig, {
    for (box <- List(parse("[x := c] p(x)"), parse("¬ [x := c] p(x)")))
      // Both a box and its negation are found among the program formulas in the first list.
      assertEquals((box, true), Fssorted(List((box, true)), Nil, Nil, Nil, Nil).find_fssorted(box, (Nil, Nil)))
  })

  @Test def unification(): Unit = {
    // The first arguments give x → f(z); f(y) then has to unify with f(z), which gives y → z.
    assertEquals(Some(List(xov("x") -> parse("f(z)"), xov("y") -> xov("z"))), parse("q(x, f(y))").unify(parse("q(f(z), x)")))
    val same = parse("q(x, f(y))").unify(parse("q(x, f(y))"))
    // Identical terms may only map each variable to itself.
    assertTrue(same.exists(_.forall(b => b._1 == b._2)))
    // x = y followed by y = f(y) cannot be solved, since y would occur inside its own value.
    assertEquals(None, parse("q(x, x)").unify(parse("q(y, f(y))")))
  }

  @Test def comparisonsOfNumbersInOneForm(): Unit = {
    val nat = PredefSpecs.get_nat_spec().currentsig
    def norm(s: String) = Substitutions.natint_normalize(Parse.parse_expr(s, Nil, nat))
    // Negated and flipped comparisons are rewritten: ¬ n < m becomes m ≤ n, and n > m becomes m <
    // n.
    assertEquals(Parse.parse_expr("m ≤ n", Nil, nat), norm("¬ n < m"))
    assertEquals(Parse.parse_expr("m < n", Nil, nat), norm("n > m"))
  }
}
