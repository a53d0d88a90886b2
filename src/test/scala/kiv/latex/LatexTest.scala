/*
 * Unit tests for LaTeX rendering of sequents, of theorem entries with their state and
 * dependencies, of rule count tables and of line breaking for long formulas. The tests parse their
 * inputs against the current global signature or a freshly parsed specification and compare exact
 * strings.
 */
package kiv.latex

import java.nio.file.Files

import kiv.lemmabase.{AddLemma, Userlemma}
import kiv.parser.Parse
import kiv.signature.GlobalSig
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.mutable.HashMap

class LatexTest {
  private val seq = Parse.parse_seq("boolvar ⊦ boolvar0 -> boolvar", Nil, GlobalSig.readcurrentsig)

  @Test def sequentIsWrittenInTypewriterWithMathSymbols(): Unit =
    assertEquals("{\\tt boolvar $\\vdash$ boolvar0 -$>$ boolvar}", seq.latex_seq(true))

  @Test def usedSequentIsNamedBySpecificationInstanceAndLemma(): Unit = {
    // The list holds the lemma, instance and specification names; the output joins the instance
    // and specification, escapes the underscore, and omits an empty instance, as the next case
    // shows.
    val named = HashMap(seq -> ((), List("my_lemma", "inst", "spec")))
    assertEquals("inst,spec (my\\_lemma): " + seq.latex_seq(true), seq.latex_used_seq_ht(named))
    assertEquals("spec (my\\_lemma): " + seq.latex_seq(true),
                 seq.latex_used_seq_ht(HashMap(seq -> ((), List("my_lemma", "", "spec")))))
    // A sequent with no entry in the map is labelled "(unknown)".
    assertEquals("(unknown): " + seq.latex_seq(true), seq.latex_used_seq_ht(HashMap.empty[kiv.proof.Seq, (Unit, List[String])]))
  }

  @Test def theoremsAreWrittenWithStateAndDependencies(): Unit = {
    val spec = Parse.parse_spec("""specification
  sorts elem;
  constants c : elem;
  functions f : elem → elem;
  axioms
    f_c: f(c) = c;
end specification""", "elem", Nil)
    val th = Parse.parse_theoremlist("lemmas\n  ffc : f(f(c)) = c; ;; twice\n", spec.currentsig).head
    val lem = AddLemma.create_new_theo_linfo(th, Userlemma)
                      .copy(usedlemmas = List("f_c"), proofexistsp = true, provedp = true, proofsteps = 3, useractions = 1)
    val all = spec.get_all_axiom_linfos_spec(true) :+ lem
    val file = Files.createTempFile("theorems", ".tex")
    // Only the unique path of the temp file is kept; deleting it means the output comes solely
    // from the latex_one_lemma calls below.
    Files.delete(file)
    // Axiom f_c yields "axiom" and "used by: ffc", because ffc lists f_c among its used lemmas.
    // ffc yields its proof figures, the comment from ";; twice" and its used lemmas.
    all.foreach(_.latex_one_lemma(all, Nil, true, file.toString))
    val items = new String(Files.readAllBytes(file), "UTF-8").split("\n").toList.filter(_.startsWith("\\item"))
    assertEquals(List("\\item axiom", "\\item used by: ffc", "\\item proved, 3 proof steps, 1 interactions",
                      "\\item comment: twice", "\\item used lemmas: f\\_c"), items)
  }

  @Test def countTableGivesSharesAndTotal(): Unit = {
    // Counts 1 and 3 give a total of 4, so the shares are 1/4 = 25.0 % and 3/4 = 75.0 %. The tail
    // skips the header row, and the \hline lines are filtered out.
    val table = LatexPrint.latex_pp_counts("rule & n & share \\\\", List(("cut", 1), ("simplifier", 3)), true, "")
    assertEquals(List("cut & 1 & 25.0 \\% \\\\", "simplifier & 3 & 75.0 \\% \\\\", "total & 4 & 100 \\% \\\\"),
                 table.split("\n").toList.filter(_.contains("&")).tail.filterNot(_ == "\\hline"))
  }

  @Test def longFormulaBreaksIntoIndentedLines(): Unit = {
    val fma = Parse.parse_expr("∀ boolvar. " + (1 to 4).map(_ => "boolvar and boolvar0").mkString(" or "), Nil, GlobalSig.readcurrentsig)
    // A width of 30 forces the four-disjunct formula onto several lines; continuation lines are
    // indented by 1.0em and all but the last end in a LaTeX line break.
    val lines = LatexBasic.latex_obj(fma, 30).split("\n").toList
    assert(lines.length > 1, lines)
    assert(lines.head.startsWith("{\\tt ") && lines.last.endsWith("}"), lines)
    assert(lines.init.forall(_.endsWith("\\\\")), lines)
    assertEquals("\\hspace*{1.0em}boolvar and boolvar0}", lines.last)
  }
}
