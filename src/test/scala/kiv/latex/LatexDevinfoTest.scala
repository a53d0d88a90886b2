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
    assertEquals(List("elem & sort \\\\", "c & elem \\\\", "f & elem $\\rightarrow$ elem \\\\"),
                 p1.read("specs/elem/proofs/symbol-table.tex").split("\n").toList.filter(_.contains(" & ")).tail)
    assertEquals(List("\\item axiom", "\\item no proof"),
                 p1.read("specs/elem/proofs/theorems.tex").split("\n").toList.filter(_.startsWith("\\item")))
    assert(p1.read("specifications.tex").contains("\\section*{Specification elem}"))
  }
}
