/*
 * Tests Expr operations on formulas parsed against csig, a small signature with sort elem,
 * functions f and g, predicates p and q, and variables x, y and z. The tests cover typing and free
 * variables, substitution and renaming that avoid capture, equality modulo renaming and modulo AC,
 * AC matching, definedness of partial nat operations, type-checked constructors, quantifier
 * simplification and prenex form. Tests that substitute, rename or build quantifiers run inside
 * inSig, so csig is the current signature of GlobalSig during those calls. The AC test installs g
 * as an AC operation globally and resets it in finally, so the other tests see no AC operations.
 */
package kiv.expr

import kiv.parser.Parse
import kiv.rewrite.{ACIList, InstallCode, Simpllist}
import kiv.simplifier.Csimpseq
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.PredefSpecs
import kiv.util.Typeerror
import org.junit.Assert._
import org.junit.Test

class ExprTest {
  private val csig: Currentsig = Parse.parse_sig("signature sorts elem; constants c : elem; functions f : elem → elem; " +
    "g : elem × elem → elem; predicates p : elem; q : elem × elem; variables x, y, z : elem; end signature", Nil).csigtosig.toCurrentsigWithKeep
  private def parse(s: String): Expr = Parse.parse_expr(s, Nil, csig)
  /**
   * The cast holds only for strings that parse to a single variable.
   */
  private def xov(s: String): Xov = parse(s).asInstanceOf[Xov]
  /**
   * a is by-name, so it is evaluated only inside withCurrentSig, with csig current.
   */
  private def inSig[A](a: => A): A = GlobalSig.withCurrentSig(csig, a)

  @Test def typesAndFreeVariables(): Unit = {
    val e = parse("∀ x. q(x, y) ∧ ⟨if p(x) then z := f(c)⟩ p(z)")
    assertEquals(GlobalSig.bool_type, e.typ)
    // x is bound. y is free in q. z is free because it keeps its old value when p(x) is false, and
    // p(z) then reads it.
    assertEquals(Set(xov("y"), xov("z")), e.free.toSet)
    // Here z is assigned before p reads it, so z must not be among the free variables.
    assertEquals(Nil, parse("⟨z := f(x)⟩ p(z)").free.filter(_ == xov("z")))
    assertEquals(parse("f").typ, parse("λ x. f(x)").typ)
  }

  @Test def substitutionRenamesBoundVariablesItWouldCapture(): Unit = inSig {
    // Putting f(y) under ∀ y would capture y, so the bound variable is renamed to some v other
    // than y. The body is then q(f(y), v), which is built as q(f(y), z) with z replaced by v.
    val All(List(v), body) = parse("∀ y. q(x, y)").subst(List(xov("x")), List(parse("f(y)")), false, false)
    assertNotEquals(xov("y"), v)
    assertEquals(parse("q(f(y), z)").replace(List(xov("z")), List(v), false), body)
    // Only the free x is replaced; the x bound by ∀ x stays untouched.
    assertEquals(parse("p(c) ∧ (∀ x. p(x))"), parse("p(x) ∧ (∀ x. p(x))").subst(List(xov("x")), List(parse("c")), false, false))
  }

  @Test def renamingKeepsTheValueOfAssignedVariables(): Unit = inSig {
    val e = parse("⟨x := f(y)⟩ q(x, y)")
    // x is not free in e, since it is assigned before it is read, so replacing x leaves e as it
    // is.
    assertEquals(e, e.replace(List(xov("x")), List(xov("z")), false))
    // Replacing y by x would let the assignment to x overwrite the value. The program therefore
    // gets another assigned variable, old, which carries the value of y, and the postcondition
    // reads q(x, old).
    val Diae(prog, fma, ExceptionSpecification.default_dia) = e.replace(List(xov("y")), List(xov("x")), false)
    val old = prog.asgv.filterNot(_ == xov("x")).head
    assertEquals(parse("q(x, y)").replace(List(xov("y")), List(old), false), fma)
  }

  @Test def equalityModuloRenaming(): Unit = {
    assertTrue(parse("∀ x. p(x)").eql_mod_ac(parse("∀ y. p(y)")))
    // Renaming y to y would merge the bound variable with the free y, so the formulas differ.
    assertFalse(parse("∀ x. q(x, y)").eql_mod_ac(parse("∀ y. q(y, y)")))
    assertTrue(parse("q(x, y)").equal_mod_renaming(parse("q(y, z)")))
    // One variable x cannot be renamed to both y and z.
    assertFalse(parse("q(x, x)").equal_mod_renaming(parse("q(y, z)")))
    def seq(s: String) = Parse.parse_seq(s, Nil, csig)
    assertTrue(seq("p(x), q(x, y) ⊦ p(y)").equal_mod_renaming(seq("q(y, z), p(y) ⊦ p(z)")))
    // The match needs the antecedent formulas swapped, which the no_swap variant does not allow.
    assertFalse(seq("p(x), q(x, y) ⊦ p(y)").equal_mod_renaming_no_swap(seq("q(y, z), p(y) ⊦ p(z)")))
    // Renaming x→y and y→z turns the succedent p(y) into p(z), not p(y).
    assertFalse(seq("p(x), q(x, y) ⊦ p(y)").equal_mod_renaming(seq("q(y, z), p(y) ⊦ p(y)")))
  }

  @Test def equalityAndMatchingModuloAC(): Unit = {
    val g = parse("g").asInstanceOf[InstOp].rawop.asInstanceOf[Op]
    def rule(s: String) = Csimpseq(Parse.parse_seq(s, Nil, csig))
    // Associativity of g is given in the first list and commutativity in the second; the other six
    // lists are empty.
    InstallCode.maybe_install_ac(ACIList(List((g, rule("⊦ g(x, g(y, z)) = g(g(x, y), z)"))),
      List((g, rule("⊦ g(x, y) = g(y, x)"))), Nil, Nil, Nil, Nil, Nil, Nil))
    try {
      // Under both laws only the multiset of arguments counts: {x, y, z} on both sides, against
      // {z, x, x} in the next line.
      assertTrue(parse("g(x, g(y, z))").eql_mod_ac(parse("g(g(z, x), y)")))
      assertFalse(parse("g(x, g(y, z))").eql_mod_ac(parse("g(g(z, x), x)")))
      // The literal c in the pattern matches the inner c, which leaves y to match the other c.
      assertEquals(Some(Map(xov("x") -> parse("f(z)"), xov("y") -> parse("c"))),
        parse("g(x, g(c, y))").acmtch_expr(parse("g(f(z), g(c, c))"), Map(), Map()).map(_._1))
      assertEquals(2, parse("g(x, y)").equal_mod_ac(parse("g(y, x)"), null).length)
    } finally InstallCode.maybe_install_ac(Simpllist.null_acilist)
  }

  @Test def definednessOfPartialOperations(): Unit = {
    val nat = PredefSpecs.get_nat_spec().currentsig
    def p(s: String) = Parse.parse_expr(s, Nil, nat)
    // Both subtractions have to be defined: n - k needs k ≤ n, and the outer one needs n - k ≤ m.
    // Addition is total, so its delta is true.
    assertEquals(p("k ≤ n ∧ n - k ≤ m"), p("m - (n - k) = k").delta)
    assertEquals(GlobalSig.true_op, p("m + n = k").delta)
  }

  @Test def constructorsCheckTypes(): Unit = {
    assertEquals(parse("x = y"), ExprConstrs.mkopap(GlobalSig.eq_rop, List(xov("x"), xov("y"))))
    // f takes an elem but gets a formula; in the next line, ∀ is given a body that is not boolean.
    assertThrows(classOf[Typeerror], () => ExprConstrs.mkap(parse("f"), List(parse("p(x)"))))
    assertThrows(classOf[Typeerror], () => ExprConstrs.mkall(List(xov("x")), parse("f(x)")))
  }

  @Test def acMatchingOfPatternVariables(): Unit = {
    def mtch(pat: String, e: String) = parse(pat).acmtch_expr(parse(e), Map(), Map()).map(_._1)
    assertEquals(Some(Map(xov("x") -> parse("f(y)"))), mtch("q(x, x)", "q(f(y), f(y))"))
    // A repeated pattern variable needs equal subterms, and f(y) differs from f(z).
    assertEquals(None, mtch("q(x, x)", "q(f(y), f(z))"))
    assertEquals(Some(Map(xov("x") -> parse("f(y)"))), mtch("∀ y. q(x, y)", "∀ z. q(f(y), z)"))
    // The candidate f(y) contains the bound y, so x cannot take it.
    assertEquals(None, mtch("∀ y. q(x, y)", "∀ y. q(f(y), y)"))
  }

  @Test def acMatchingOfProgramRuns(): Unit = {
    val Diae(prog, _, _) = parse("⟨x := f(x)⟩ p(x)")
    val Diae(prog2, _, _) = parse("⟨y := f(y)⟩ p(y)")
    // The assigned variable of the pattern run, x, matches the assigned variable of the other run,
    // y.
    assertEquals(Some(Map(xov("x") -> xov("y"))),
      Varprogexpr(List(xov("x")), prog).acmtch_expr(Varprogexpr(List(xov("y")), prog2), Map(), Map()).map(_._1))
  }

  @Test def universalQuantifierEliminatesOnlyNegatedEquations(): Unit = inSig {
    // Only x = c → p(x), which is ¬ x = c ∨ p(x), lets x be replaced by c. A positive equation
    // keeps the quantifier.
    assertEquals(parse("∀ x. x = c ∨ p(x)"), FormulaFct.mk_t_f_all_simp(List(xov("x")), parse("x = c ∨ p(x)")))
    assertEquals(parse("p(c)"), FormulaFct.mk_t_f_all_simp(List(xov("x")), parse("x = c → p(x)")))
  }

  @Test def prenexFormDoesNotCaptureFreeVariables(): Unit = {
    // Both quantifiers bind x, so they merge into a single ∀ x over the conjunction.
    assertEquals(parse("∀ x. p(x) ∧ q(x, x)"), parse("(∀ x. p(x)) ∧ (∀ x. q(x, x))").prenex)
    // The free y on the left must not come under ∀ y. The test accepts either a different result
    // or an exception, which Try turns into null.
    assertNotEquals(parse("∀ x, y. q(x, y) ∧ p(y)"),
      scala.util.Try(parse("(∀ x. q(x, y)) ∧ (∀ y. p(y))").prenex).getOrElse(null))
  }
}
