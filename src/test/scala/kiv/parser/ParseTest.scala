package kiv.parser

import kiv.expr.{Expr, Xov}
import kiv.expr.OpXovConstrs.mkxov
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

  private val natspec = PredefSpecs.get_nat_spec()

  /** "[]" names an operation (the empty list of the tools' lists); a ≠ b reads as ¬ a = b. */
  @Test def emptyListIsAName(): Unit = {
    val spec = Parse.parse_spec("specification sorts elem, list; constants [] : list; functions + : elem × list → list prio 9; " +
      "variables a : elem; axioms ax : a + [] ≠ []; end specification", "l", Nil)
    assertEquals("not a + [] = []", Prettyprint.xpp(spec.specaxioms.head.suc.head))
    assertEquals(spec, Parse.parse_spec(Prettyprint.xpp(spec), "l", Nil))
  }

  /** -> between types is the arrow of function types, as in formulas it is implication. */
  @Test def arrowBetweenTypes(): Unit = {
    val List(f: Xov) = Parse.parse_any("variables f : nat -> (nat -> nat);", Nil, natspec.currentsig)
    assertEquals("nat → (nat → nat)", Prettyprint.xpp(f.typ))
  }

  /** Variables declared by parse_any, primed ones too, are known to later parses (kiv.prog.testclashfree). */
  @Test def declaredVariablesJoinTheCurrentSignature(): Unit =
    GlobalSig.withCurrentSig(natspec.specsignature) {
      Parse.parse_any("variables g : nat -> nat;", Nil, GlobalSig.readcurrentsig)
      val List(g1: Xov) = Parse.parse_any("variables g' : nat -> nat;", Nil, GlobalSig.readcurrentsig)
      assertEquals(g1, mkxov(Symbol("g'")))
      assertEquals("g(n) = g'(n)", Prettyprint.xpp(parse("g(n) = g'(n)")))
    }

  /** A data sort with type parameters (kiv.proofreuse.MakePolymorphic writes them) reads back. */
  @Test def dataSortWithTypeParameters(): Unit = {
    val spec = Parse.parse_spec("data specification list('a) = nil | cons(car : 'a; cdr : list('a)); " +
      "variables x : list('a); y : 'a; end data specification", "l", Nil)
    assertEquals(spec, Parse.parse_spec(Prettyprint.xpp(spec), "l", Nil))
  }

  /** The instances of quantifiers as the proof window's dialogs send them: in brackets, terms or assignments. */
  @Test def instancesInBrackets(): Unit = {
    val nat = natspec.currentsig
    for (s <- List("[ n +1 ]", "[ m := n +1 ]"))
      assertEquals(List("n +1"), Parse.parse_typedexprlist(s, List(GlobalSig.nat_type), Nil, nat).map(Prettyprint.xpp(_)))
  }

  /** A mistyped assignment is refused with its type error, located over both sides (Location.OptLocation.append). */
  @Test def mistypedAssignmentGivesTypeError(): Unit = {
    val err = assertThrows(classOf[kiv.util.Parsererror], () => Parse.parse_seq("⊦ ⟨n := true⟩ (n = m)", Nil, natspec.currentsig))
    assertTrue(err.errorstringlist.head.take(80), err.errorstringlist.head.startsWith("Type Error in assignement: No common type for n"))
    assertEquals(Some(Location(0, 3, 3, 9)), err.loc) // "n := true"
  }

  /** A type error points at its own place in the text, not where reading stopped (Typeerror.locations). */
  @Test def typeErrorPointsAtItsPlace(): Unit = {
    val err = assertThrows(classOf[kiv.util.Typeerror], () => Parse.parse_any("variables x : nat(nat);", Nil, natspec.currentsig))
    assertTrue(err.errorLine, err.errorLine.startsWith("Parser error at line 1, column 15:"))
  }
}
