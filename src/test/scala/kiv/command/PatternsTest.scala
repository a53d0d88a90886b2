/*
 * Parses a small specification elem and checks what is derived from it: patterns read against its
 * signature and converted with a lemma base of its axioms, and the HTML export of the
 * specification, its symbols and that lemma base.
 */
package kiv.command

import kiv.heuristic.Pattern
import kiv.lemmabase.Lemmabase
import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.project.Specname
import kiv.rule.Emptyarg
import org.junit.Assert.assertEquals
import org.junit.Test

class PatternsTest {
  private val spec = Parse.parse_spec("""specification
  sorts elem;
  constants c : elem;
  functions f : elem → elem;
  predicates p : elem;
  variables x, y: elem;
  axioms
    fc: f(c) = c;
end specification""", "elem", Nil)
  /**
   * A default lemma base whose lemmas are the spec's axiom infos, here only fc.
   */
  private val base = Lemmabase.default_lemmabase.copy(thelemmas = spec.get_all_axiom_linfos_spec(true))

  @Test def patternVariablesBecomeMetaVariables(): Unit = {
    val entries = Parse.parse_patterns("""patterns
  p(x) ⊦ p(f(x)) apply rule "simplifier";
  ⊦ ∀ y. f(y) = x forbidden x = c ⊦ apply rule once "all right";
""", spec.currentsig)
    val List(p1: Pattern, p2: Pattern) = Patterns.convert_modspec(Specname("elem"), entries, base, Nil).patternentries
    assertEquals(List("p($x)", "p(f($x))"), (p1.neededantpatfmas ::: p1.neededsucpatfmas).map(xpp(_)))
    assertEquals(("simplifier", Emptyarg, false), (p1.patrulename, p1.patrulearg, p1.patonce))
    // Pattern variables print with $: the quantified y becomes $yvar, while the free x stays $x in
    // both formulas.
    assertEquals(List("∀ $yvar. f($yvar) = $x", "$x = c"), (p2.neededsucpatfmas ::: p2.forbiddenantpatfmas).map(xpp(_)))
    assertEquals(true, p2.patonce)
  }

  @Test def specificationExportsAsEscapedHtml(): Unit = {
    assert(spec.html_spec.startsWith("<pre>") && spec.html_spec.contains("f : elem → elem;"), spec.html_spec)
    assert(spec.html_symbols.contains("<tr><td>p</td><td>elem → bool</td></tr>"), spec.html_symbols)
    // html_escape maps <, >, & and the double quote to entities.
    assertEquals("a &lt; b &amp;&amp; &quot;c&quot; &gt; d", HtmlSpec.html_escape("a < b && \"c\" > d"))
    // Only lines starting with <tr id count as lemma rows, so the one axiom gives one row.
    val rows = base.html_lemmabase.split("\n").filter(_.startsWith("<tr id"))
    assertEquals(1, rows.length)
    assert(rows.head.contains("<td>fc</td><td><pre>⊦ f(c) = c</pre></td><td>axiom</td>"), rows.head)
  }
}
