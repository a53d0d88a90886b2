/*
 * Checks program syntax trees read in a small signature that has the procedure q#. It covers
 * printing and re-reading, assigned and local variables, splitting sequences into statements,
 * renaming with capture avoidance in let and match, the ghost-argument check of non-ghost calls,
 * and the counted loop over natural numbers. The renaming tests run with csig as the current
 * signature.
 */
package kiv.prog

import kiv.expr.{Expr, Xov}
import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.PredefSpecs
import kiv.util.Typeerror
import org.junit.Assert._
import org.junit.Test

class ProgTest {
  private val csig: Currentsig = Parse.parse_sig("signature sorts elem; constants c : elem; functions f : elem → elem; " +
    "predicates p : elem; procedures q#(elem; elem); variables x, y, z : elem; end signature", Nil).csigtosig.toCurrentsigWithKeep
  private def prog(s: String): Prog = Parse.parse_prog(s, Nil, csig)
  /**
   * The cast fails unless the string reads as a plain variable.
   */
  private def xov(s: String): Xov = Parse.parse_expr(s, Nil, csig).asInstanceOf[Xov]

  @Test def programsPrintAsTheyAreRead(): Unit = {
    val p = prog("let z = f(x) in if p(z) then x := z else y := c")
    assertEquals(p, prog(xpp(p)))
    // asgv lists only the assigned variables x and y.
    assertEquals(List(xov("x"), xov("y")), p.asgv)
    // z is bound by the let, so it is not among the program's variables.
    assertFalse(p.vars.contains(xov("z")))
  }

  @Test def sequencesSplitIntoStatements(): Unit = {
    // Composing a two-statement sequence with one more statement flattens to three statements, and
    // the first is the leading one.
    val p = ProgConstrs.mkcomp(prog("x := c; y := x"), prog("z := y"))
    assertEquals(List(prog("x := c"), prog("y := x"), prog("z := y")), p.comp_to_list)
    assertEquals(prog("x := c"), p.leading_stm)
  }

  @Test def renamingAvoidsLocalVariables(): Unit = GlobalSig.withCurrentSig(csig, {
    // Renaming x to y leaves the local z as it is.
    assertEquals(prog("let z = f(y) in y := z"), prog("let z = f(x) in x := z").replace(List(xov("x")), List(xov("y")), false))
    // Renaming x to z would capture the let-bound z, so the local gets another name v, and the
    // body uses v in its place.
    val Let(List(Vardecl(v, t)), body) = prog("let z = f(x) in x := z").replace(List(xov("x")), List(xov("z")), false)
    assertNotEquals(xov("z"), v)
    // The initial term f(x) becomes f(z), and the body is z := x with the local renamed to v.
    assertEquals((Parse.parse_expr("f(z)", Nil, csig), prog("z := x").replace(List(xov("x")), List(v), false)), (t, body))
  })

  /** A later return with a value, beside a plain statement, is typed like the first one. */
  @Test def secondReturnBesideSkip(): Unit =
    // Two conditional returns in sequence must type-check and stay two statements.
    assertEquals(2, prog("if p(x) then return x else skip; if p(y) then return y else skip").comp_to_list.length)

  @Test def renamingRenamesTheMatchedVariable(): Unit = GlobalSig.withCurrentSig(csig, {
    def mtch(v: String) = MatchProg(xov(v), List(MatchCase(Parse.parse_expr("c", Nil, csig), prog("y := " + v))))
    // Renaming x to z in a match renames both the matched variable and its use in the case body.
    assertEquals(mtch("z"), mtch("x").replace(List(xov("x")), List(xov("z")), false))
  })

  /** A kept non-ghost call may not use a ghost variable anywhere in its arguments. */
  @Test def nonGhostCallUsesNoGhostInItsArguments(): Unit = {
    val call = prog("q#(f(y); z)").asInstanceOf[Call]
    // With x as the ghost variable, a call that never uses x comes back as the same object. A call
    // whose argument f(x) uses x raises Typeerror.
    assertSame(call, PureNonGhostProc.mkRmGhostCall(call, List(xov("x"))))
    try { PureNonGhostProc.mkRmGhostCall(prog("q#(f(x); z)").asInstanceOf[Call], List(xov("x"))); fail("no error") }
    catch { case _: Typeerror => }
  }

  @Test def loopsCountWithNaturalNumbers(): Unit = {
    val nat = PredefSpecs.get_nat_spec().currentsig
    val fma: Expr = Parse.parse_expr("[loop n := n + 1 times m] (n = m)", Nil, nat)
    // The repeat count m must have type nat, and only n is assigned.
    assertTrue(fma.prog.loopp)
    assertEquals(GlobalSig.nat_type, fma.prog.cxp.typ)
    assertEquals(List("n"), fma.prog.asgv.map(_.xovsym.name))
  }
}
