/*
 * Checks meta-variable patterns. A pattern read by parse_patexpr or parse_patseq is matched
 * against an expression, which yields an MVMatch of bindings, and a second pattern is then
 * instantiated with those bindings. mtch parses and matches, starting from an empty match, and
 * rewrite applies the result pattern to the outcome of mtch. A match that does not fit raises
 * Failure.
 */
package kiv.mvmatch

import kiv.expr.Expr
import kiv.parser.Parse
import kiv.signature.Currentsig
import kiv.spec.PredefSpecs
import kiv.util.Failure
import org.junit.Assert._
import org.junit.Test

class MatchTest {
  /**
   * One signature serves most tests: sort elem, constant c, function f, predicates p (unary) and q
   * (binary), and variables x and y. The assignment test uses nat instead.
   */
  private val csig: Currentsig = Parse.parse_sig("signature sorts elem; constants c : elem; functions f : elem → elem; " +
    "predicates p : elem; q : elem × elem; variables x, y : elem; end signature", Nil).csigtosig.toCurrentsigWithKeep
  private def parse(s: String): Expr = Parse.parse_expr(s, Nil, csig)
  private def mtch(pat: String, e: String): Mv.MVMatch = Parse.parse_patexpr(pat).patmatch(parse(e), Mv.newMVMatch())
  private def rewrite(pat: String, e: String, res: String): Expr = Parse.parse_patexpr(res).apply_patmatch(mtch(pat, e))

  @Test def patternRewritesFormula(): Unit = {
    // Swapping $phi and $psi turns p(x) → q(x, y) into its converse.
    assertEquals(parse("q(x, y) → p(x)"), rewrite("$phi -> $psi", "p(x) → q(x, y)", "$psi -> $phi"))
    val m = mtch("$phi -> $psi", "p(x) → q(x, y)")
    // apply_patmatch and comp_apply_patmatch must give the same result for a lone formula
    // meta-variable.
    assertEquals(Parse.parse_patexpr("$phi").apply_patmatch(m), Parse.parse_patexpr("$phi").comp_apply_patmatch(m))
  }

  @Test def repeatedMetaVariableMatchesEqualParts(): Unit = {
    assertEquals(parse("p(x)"), rewrite("$phi -> $phi", "p(x) → p(x)", "$phi"))
    // A meta-variable used twice is bound once, so both places must match equal subformulas, and
    // p(x) differs from p(y).
    assertThrows(Failure.getClass, () => mtch("$phi -> $phi", "p(x) → p(y)"))
    // An implication pattern does not match a conjunction.
    assertThrows(Failure.getClass, () => mtch("$phi -> $psi", "p(x) ∧ p(y)"))
  }

  @Test def programPatterns(): Unit = {
    // $alpha takes the first statement of the sequence and $beta the rest, y := x; x := y.
    assertEquals(parse("⟨x := c⟩ ⟨y := x; x := y⟩ p(y)"), rewrite("⟨$alpha; $beta⟩ $phi", "⟨x := c; y := x; x := y⟩ p(y)", "⟨$alpha⟩ ⟨$beta⟩ $phi"))
    // One step of a while loop: the test holds and the body runs before the loop again, or the
    // test fails and the postcondition holds.
    assertEquals(parse("p(x) ∧ [x := f(x)] [while p(x) do x := f(x)] p(c) ∨ ¬ p(x) ∧ p(c)"),
      rewrite("[while $phi do $alpha] $psi", "[while p(x) do x := f(x)] p(c)", "$phi ∧ [$alpha] [while $phi do $alpha] $psi ∨ ¬ $phi ∧ $psi"))
  }

  @Test def assignmentPatternsBindVariableAndTerm(): Unit = {
    val nat = PredefSpecs.get_nat_spec().currentsig
    val m = Parse.parse_patexpr("⟨$cvar := $cxp⟩ $phi", Nil, nat).patmatch(Parse.parse_expr("⟨n := m + 1⟩ (n = k)", Nil, nat), Mv.newMVMatch())
    assertEquals(Parse.parse_expr("∀ n. n = m + 1 → n = k", Nil, nat), Parse.parse_patexpr("∀ $cvar. $cvar = $cxp → $phi", Nil, nat).apply_patmatch(m))
  }

  @Test def sequentPatternsSplitFormulaLists(): Unit = {
    // $Γ and $Δ bind whole formula lists; $phi → $psi picks the implication out of the succedent,
    // which leaves p(y) in $Δ.
    val m = Parse.parse_patseq("$Γ ⊦ $phi → $psi, $Δ").patmatch(Parse.parse_seq("p(c) ⊦ p(x) → q(x, x), p(y)", Nil, csig), Mv.newMVMatch())
    assertEquals(Parse.parse_seq("p(x), p(c) ⊦ q(x, x), p(y)", Nil, csig), Parse.parse_patseq("$phi, $Γ ⊦ $psi, $Δ").comp_apply_patmatch(m))
    // Without $Δ the succedent must be exactly one implication, so a succedent of two formulas
    // does not match.
    assertThrows(Failure.getClass, () => Parse.parse_patseq("$Γ ⊦ $phi → $psi").patmatch(Parse.parse_seq("p(c) ⊦ p(y), p(x) → q(x, x)", Nil, csig), Mv.newMVMatch()))
  }

  @Test def variableListPatterns(): Unit =
    // $vl binds the whole list of bound variables x, y.
    assertEquals(parse("∃ x, y. ¬ q(x, y)"), rewrite("∀ $vl. $phi", "∀ x, y. q(x, y)", "∃ $vl. ¬ $phi"))
}
