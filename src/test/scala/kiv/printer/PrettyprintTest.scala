/*
 * Checks printing by reading back. Each formula, program or sequent is parsed, printed with xpp
 * and parsed again, and both parses must be equal. The cases cover quantifiers, lambda,
 * conditional terms, program modalities, temporal operators, and prefix and outpostfix operators
 * that the user declares. It also checks that lformat's list directive puts separators only
 * between elements.
 */
package kiv.printer

import kiv.parser.Parse
import kiv.signature.Currentsig
import kiv.spec.PredefSpecs
import org.junit.Assert.assertEquals
import org.junit.Test

class PrettyprintTest {
  @Test def listDirectiveSeparatesButDoesNotTrail(): Unit =
    // ~{...~} loops over the list, and ~^ leaves the loop before the separator at the last
    // element, so no comma trails after c.
    assertEquals("Variables a, b, c", Prettyprint.lformat("Variables ~{~A~^, ~}", List("a", "b", "c")))

  /** Each formula, printed, reads back as the same formula. */
  private def readsBack(sig: Currentsig, strs: String*): Unit = strs.foreach { s =>
    val e = Parse.parse_expr(s, Nil, sig)
    // The source string is the assertion message, so a failure names the formula that did not read
    // back.
    assertEquals(s, e, Parse.parse_expr(Prettyprint.xpp(e), Nil, sig))
  }

  @Test def formulasAndProgramsReadBack(): Unit = {
    val nat = PredefSpecs.get_nat_spec().currentsig
    readsBack(nat, "∀ n. ∃ m. n < m ∧ (λ k. k + n)(m) = m", "(n < m ⊃ n; m) + 1 = m",
      "[n := k] ⟨m := n⟩ (n = k) ∧ ⦉n := 1⦊ true", "⟨if n < m then n := m else skip⟩ ¬ (n = m)",
      "[while n < m do n := n + 1] (n = m)", "⟨let k = n in choose m with m < k in n := m ifnone abort⟩ true",
      "[loop n := n + 1 times m; {n := 0} or {n := 1}] (n ≤ 1)", "\\G (n = 0 → \\F n = 1) ∧ (n = 0 until n = 1)",
      "(n = 1 unless n = 2) ∧ \\X \\W n = 0", "[if n = 0 then { if m = 0 then n := 1 } else n := 2] true")
    val csig = Parse.parse_sig("signature sorts elem; constants c : elem; functions f : elem → elem; " +
      "predicates p : elem; q : elem prefix; variables x : elem; b : bool; end signature", Nil).csigtosig.toCurrentsigWithKeep
    // q is declared prefix, so q x reads as an application without brackets.
    readsBack(csig, "(p(x) ⊃ x; c) = f(x)", "(q x) = b")
    val seq = Parse.parse_seq("n = m, ⟨n := m⟩ (n = k) ⊦ ∀ k. k < n, m = 0", Nil, nat)
    assertEquals(seq, Parse.parse_seq(Prettyprint.xpp(seq), Nil, nat))
  }

  /** The update of an outpostfix ] (priority -2, kiv.fileio.convertoutfixtooutasg) prints as the grammar reads it. */
  @Test def outpostfixUpdateReadsBack(): Unit = {
    // Two functions share the name ]: reading from an array and updating it. They differ in arity,
    // and only the update is declared left-associative.
    val spec = Parse.parse_spec("enrich nat with sorts arr, elem; functions ] : arr × nat → elem prio 2; " +
      "] : arr × nat × elem → arr prio 2 left; variables a : arr; e : elem; axioms ax : a[n := e][n] = e; end enrich",
      "arr", List("nat" -> PredefSpecs.get_nat_spec()))
    assertEquals("a[n := e][n] = e", Prettyprint.xpp(spec.specaxioms.head.suc.head))
    assertEquals(spec, Parse.parse_spec(Prettyprint.xpp(spec), "arr", List("nat" -> PredefSpecs.get_nat_spec())))
  }
}
