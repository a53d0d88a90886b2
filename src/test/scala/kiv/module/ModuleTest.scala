/*
 * Parses modules that implement the export specification exp (sort elem, constant e0, function f)
 * by procedures over the import specification imp (sort num, function g). The module helper takes
 * only the mapping text, so each test varies the mapping alone. A full mapping gives a module
 * whose instantiated specification carries termination and export conditions. Leaving f unmapped
 * raises Typeerror, and mapping an unknown symbol raises Parsererror.
 */
package kiv.module

import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.spec.InstantiatedSpec5
import kiv.util.{Parsererror, Typeerror}
import org.junit.Assert._
import org.junit.Test

class ModuleTest {
  /**
   * Lazy, so both specifications are parsed only when a test first builds a module; parse_module
   * finds them by name.
   */
  private lazy val specs = List(
    "exp" -> Parse.parse_spec("specification\n  sorts elem;\n  constants e0 : elem;\n  functions f : elem → elem;\n" +
      "  variables a : elem;\n  axioms fe: f(e0) = e0;\nend specification", "exp", Nil),
    "imp" -> Parse.parse_spec("specification\n  sorts num;\n  constants z : num;\n  functions g : num → num;\n" +
      "  variables m, n : num;\n  axioms gz: g(z) = z;\nend specification", "imp", Nil))

  private def module(mapping: String): Module =
    Parse.parse_module("module export exp import imp\n  procedures f#(num; ; num);\n  variables k : num;\nby mapping\n" +
      mapping + "declarations\n  f#(m; ; n) { n := g(m) };\nend module", specs)

  @Test def moduleIsBuilt(): Unit = {
    val m = module("  elem → num;\n  e0 → z;\n  f → f#;\n")
    assertEquals(("exp", "imp"), (m.exportspec.specname, m.importspec.specname))
    assertEquals(List("f#(m; ; n) { n := g(m) }"), m.implemspec.specdecls.map(Prettyprint.xpp(_)))
    val inst = m.modulespec.asInstanceOf[InstantiatedSpec5]
    // the procedure that implements f terminates, and the axiom of f holds for it
    assertEquals(List("term-f: ⊦ ⟨f#(k0; ; k1)⟩ (true; default: false)"),
                 inst.termination_conditions.map(t => t.theoremname + ": " + Prettyprint.xpp(t.theoremseq)))
    // Through e0 → z and f → f#, the axiom fe: f(e0) = e0 becomes the claim that f# run on z
    // terminates with result z.
    assertEquals(List("⊦ ⟨f#(z; ; k0)⟩ (k0 = z; default: false)"), inst.export_conditions.map(Prettyprint.xpp(_)))
  }

  /** Printed, a module reads back as the same text. */
  @Test def printedModuleReadsBack(): Unit = {
    val text = Prettyprint.xpp(module("  elem → num;\n  e0 → z;\n  f → f#;\n"))
    assertTrue(text, text.startsWith("module export exp import imp\n"))
    assertEquals(text, Prettyprint.xpp(Parse.parse_module(text, specs)))
  }

  @Test def unmappedOperationIsRejected(): Unit =
    try { module("  elem → num;\n  e0 → z;\n"); fail("no error for an unmapped operation") }
    catch { case e: Typeerror => assertTrue(e.toString, e.toString.contains("Parameter operation f is not mapped")) }

  @Test def unknownSymbolIsRejected(): Unit =
    try { module("  elem → num;\n  e0 → z;\n  f → f#;\n  foo → bar;\n"); fail("no error for an unknown symbol") }
    catch { case e: Parsererror => assertTrue(e.toString, e.toString.contains("Symbol foo is no operation")) }
}
