/*
 * Checks the LaTeX documents written for a project's specification unit. Each test builds a
 * ProjectFixture from specification and lemma text, opens it, runs LaTeX commands on the returned
 * Devinfo and reads the generated files back. It then compares only the filtered lines that
 * matter. After each test, the working directory saved at construction is restored.
 */
package kiv.latex

import kiv.command.ProjectFixture
import kiv.fileio.file
import org.junit.Assert.assertEquals
import org.junit.{After, Test}

class LatexDevinfoTest {
  private val oldpwd = file.pwd
  @After def back(): Unit = file.cd(oldpwd)

  @Test(timeout = 120000) def documentsOfTheUnitAreWritten(): Unit = {
    val p1 = new ProjectFixture("specification\n  sorts elem;\n  constants c : elem;\n  functions f : elem → elem;\n" +
                             "  axioms\n    fc: f(c) = c;\nend specification\n", "lemmas\n  ffc : f(f(c)) = c;\n")
    p1.open.latexPrintSymbolTable.LatexTheorems.latexPrintSpecifications
    // The tail drops the first line containing " & ", so only the rows for sort elem, constant c
    // and function f are compared.
    assertEquals(List("elem & sort \\\\", "c & elem \\\\", "f & elem $\\rightarrow$ elem \\\\"),
                 p1.read("specs/elem/proofs/symbol-table.tex").split("\n").toList.filter(_.contains(" & ")).tail)
    assertEquals(List("\\item axiom", "\\item no proof"),
                 p1.read("specs/elem/proofs/theorems.tex").split("\n").toList.filter(_.startsWith("\\item")))
    assert(p1.read("specifications.tex").contains("\\section*{Specification elem}"))
  }

  /** A premise closed by a used theorem (fc, a local simplifier rule) is no open goal of the protocol. */
  @Test(timeout = 120000) def protocolWritesOnlyOpenGoalsAsOpen(): Unit = {
    val p1 = new ProjectFixture("specification\n  sorts elem;\n  constants c : elem;\n  functions f : elem → elem;\n" +
                             "  predicates p : elem;\n  axioms\n    fc: f(c) = c;\nend specification\n", "lemmas\n  pfc : p(f(c));\n")
    p1.open.AddLocalSimplifierRules(Some(List("fc"))).BeginProofExt("pfc", false, false, true).ApplyRule("simplifier").LatexProofProtocol
    // drop(10) removes the leading "\noindent " and takeWhile cuts at the colon, leaving just the
    // number and the state of each premise.
    assertEquals(List("1.1 closed premise", "1.2 open goal"),
                 p1.read("specs/elem/proofs/pfc-protocol.tex").split("\n").toList.filter(_.startsWith("\\noindent 1.")).map(_.drop(10).takeWhile(_ != ':')))
  }
}
