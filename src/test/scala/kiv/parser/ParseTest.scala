package kiv.parser

import kiv.expr.Expr
import kiv.mvmatch.{PatDiae, PatParasg3}
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import kiv.spec.PredefSpecs
import org.junit.Assert._
import org.junit.Test

class ParseTest {
  private def parse(str: String): Expr = Parse.parse_expr(str, Nil, GlobalSig.readcurrentsig)

  @Test def formulaPrintsAsItIsRead(): Unit = {
    val fma = parse("true and (false -> true)")
    assertEquals("true and (false -> true)", Prettyprint.xpp(fma))
    assertEquals(fma, parse(Prettyprint.xpp(fma)))
  }

  @Test def patternWithMetaVariables(): Unit =
    assertEquals("$phi -> $psi", Prettyprint.xpp(Parse.parse_patexpr("$phi -> $psi")))

  @Test def assignmentMetaVariableAmongAssignments(): Unit = {
    val nat = PredefSpecs.get_nat_spec().currentsig
    for (s <- List("⟨n := $cxp, $parasg⟩ $φ", "⟨$parasg, n := $cxp, m := n⟩ $φ")) {
      val pat = Parse.parse_patexpr(s, Nil, nat)
      assertTrue(pat.asInstanceOf[PatDiae].patprog.isInstanceOf[PatParasg3])
      assertEquals(pat, Parse.parse_patexpr(Prettyprint.xpp(pat), Nil, nat))
    }
  }

  /** A specification is saved as its printed text: type variables, priorities, comments, uses and renamings read back. */
  @Test def specificationReadsBackFromItsText(): Unit = {
    val spec = Parse.parse_spec("specification sorts elem; constants c : elem; ;; the c\n functions f : 'a → 'a; " +
      "g : elem × elem → elem prio 9 left; predicates p : elem; variables x, y : elem; z : 'a; " +
      "axioms ax1: p(c); used for: s, ls; ;; first\n ax2: x g y g c = x ∧ f(z) = z; end specification", "s", Nil)
    assertEquals(List("s", "ls"), spec.axiomlist.head.theoremusedfors)
    assertEquals(spec, Parse.parse_spec(Prettyprint.xpp(spec), "s", Nil))
    val renamed = Parse.parse_spec("rename s by morphism elem → el; g → h prio 0; x → u; ;; x\n end rename", "r", List("s" -> spec))
    assertEquals(renamed, Parse.parse_spec(Prettyprint.xpp(renamed), "r", List("s" -> spec)))
  }
}
