/*
 * Checks the signature layer against one small parsed signature with a sort elem, a constant c, a
 * function f, a predicate p and variables x and y. Expressions are parsed under csig, a current
 * signature built from it, while GlobalSig's own current signature stays apart except inside
 * GlobalSig.withCurrentSig blocks. The tests cover symbol lookup, the signature an expression
 * uses, union, difference and subset of signatures, fresh variable names, and clashes between a
 * variable and entries of the same name.
 */
package kiv.signature

import kiv.expr.{Expr, InstOp, Xov}
import kiv.parser.Parse
import org.junit.Assert._
import org.junit.Test

class SignatureTest {
  private val sig: Signature = Parse.parse_sig("signature sorts elem; constants c : elem; functions f : elem → elem; " +
    "predicates p : elem; variables x, y : elem; end signature", Nil).csigtosig
  private val csig: Currentsig = sig.toCurrentsigWithKeep
  private def parse(s: String): Expr = Parse.parse_expr(s, Nil, csig)
  private def xov(s: String): Xov = parse(s).asInstanceOf[Xov]
  private def op(s: String) = parse(s).asInstanceOf[InstOp].rawop

  @Test def declaredSignatureIsCurrent(): Unit = {
    assertEquals((List(op("c")), List(op("f")), List(op("p"))), (sig.constlist, sig.fctlist, sig.prdlist))
    assertEquals(List(op("c")), csig.getOrDefault(Symbol("c"), Nil))
    // Parsing under csig leaves the global current signature without c.
    assertEquals(Nil, GlobalSig.readcurrentsig().getOrDefault(Symbol("c"), Nil))
    assertEquals(List(op("c")), GlobalSig.withCurrentSig(csig, GlobalSig.current_sig_entries(Symbol("c"))))
    // withCurrentSig installs csig only for its block, so c is gone again afterwards.
    assertEquals(Nil, GlobalSig.current_sig_entries(Symbol("c")))
    assertTrue(GlobalSig.current_sig_entries(Symbol("true")).nonEmpty)
  }

  @Test def signatureOfAnExpression(): Unit = {
    val s = parse("⟨let y = f(x) in if p(y) then x := y else skip⟩ (∀ y. p(y) ∨ p(c))").currentsig
    // Every symbol the expression uses is collected, including the sort and the variable y that
    // let and ∀ bind.
    assertEquals(Set("elem", "c", "f", "p", "x", "y"), s.keySet.toArray.map(_.asInstanceOf[Symbol].name).toSet)
  }

  @Test def unionAndDifferenceOfSignatures(): Unit = {
    val sig2 = Parse.parse_sig("signature sorts elem; constants c, d : elem; variables z : elem; end signature", Nil).csigtosig
    val u = sig.rawsignature_union(sig2)
    // The union keeps sig's operations and adds only d, since c is already there, and it appends
    // z.
    assertEquals((sig.sortlist, sig.oplist :+ sig2.oplist(1), sig.varlist ::: sig2.varlist), (u.sortlist, u.oplist, u.varlist))
    val d = sig.rawsignature_difference(sig2)
    // The difference drops the shared sort and c, which heads sig.oplist, and keeps x and y
    // because sig2 has only z.
    assertEquals((Nil, sig.oplist.tail, sig.varlist), (d.sortlist, d.oplist, d.varlist))
  }

  @Test def subsetOfSignaturesNeedsEverySymbol(): Unit = {
    val small = Parse.parse_sig("signature sorts elem; constants c : elem; variables x : elem; end signature", Nil).csigtosig.toCurrentsigWithKeep
    // Subset needs every symbol: small lacks f, p and y.
    assertEquals((true, false), (small.subsetof(csig), csig.subsetof(small)))
  }

  @Test def signatureWithOtherVariablesKeepsThem(): Unit =
    assertEquals(List(xov("y")), csig.cursig_To_signature_ext(List(xov("y"))).varlist)

  @Test def newVariablesAvoidUsedNames(): Unit = GlobalSig.withCurrentSig(csig, {
    // When x is already used, the fresh variable of x's type is named x0.
    val x0 = DefNewSig.newxov("x", xov("x").typ, false, Nil, List(xov("x")), false)
    assertEquals(("x0", xov("x").typ), (x0.xovsym.name, x0.typ))
    // With x and x0 taken, two requests for x get x1 and x2, so a repeated request still gets
    // distinct names.
    val news = DefNewSig.new_xov_list(List(xov("x"), xov("x")), List(xov("x")), List(x0), false)
    assertEquals(List("x1", "x2"), news.map(_.xovsym.name))
    // A name held by a constant, or by the same variable under another type, is not reused.
    assertNotEquals("c", DefNewSig.newxov("c", xov("x").typ, false, Nil, Nil, false).xovsym.name)
    assertNotEquals("x", DefNewSig.newxov("x", parse("f").typ, false, Nil, Nil, false).xovsym.name)
  })

  @Test def variablesClashWithOtherEntriesOfTheirName(): Unit = GlobalSig.withCurrentSig(csig, {
    // A variable named c clashes with the constant c.
    assertEquals(List(op("c")), GlobalSig.bad_currents(Xov(Symbol("c"), xov("x").typ, false)))
    // x3 with a boolean type clashes with x, but with x's own type it clashes with nothing.
    assertEquals(List(xov("x")), GlobalSig.bad_currents(Xov(Symbol("x3"), GlobalSig.bool_type, false)))
    assertEquals(Nil, GlobalSig.bad_currents(Xov(Symbol("x3"), xov("x").typ, false)))
  })
}
