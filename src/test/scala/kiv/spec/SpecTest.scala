package kiv.spec

import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.util.KIVError
import org.junit.Assert._
import org.junit.Test

class SpecTest {
  private val nat = Parse.parse_spec("data specification\n  nat = zero | succ(pred : nat);\n  variables n, m : nat;\nend data specification\n", "nat", Nil)

  /** A data specification gets the axioms of its constructors and selectors, simplifier and elimination rules marked. */
  @Test def dataSpecificationHasTheAxiomsOfItsConstructors() : Unit = {
    val axioms = nat.get_all_axiom_linfos_spec(true).filter(_.lemmagoal.seqgoalp)
      .map(l => (l.lemmaname, xpp(l.lemmagoal.goalseq), l.simpfeatures))
    assertEquals(List(("distinct-zero-succ", "⊦ not zero = succ(n0)", List("s")),
                      ("sel-pred", "⊦ pred(succ(n0)) = n0", List("s")),
                      ("inj-succ", "⊦ succ(n0) = succ(n1) <-> n0 = n1", List("s")),
                      ("case-nat", "⊦ n0 = zero or (∃ n1. n0 = succ(n1))", Nil),
                      ("elim-succ", "∃ n1. n0 = succ(n1) ⊦ n0 = succ(pred(n0))", List("elim"))), axioms)
  }

  /** The case axiom of a data sort names a numeral constructor too. */
  @Test def caseAxiomNamesANumeralConstructor() : Unit = {
    val num = Parse.parse_spec("data specification\n  nat = 0 | +1 postfix (-1 : nat postfix);\n  variables k : nat;\nend data specification\n", "nat", Nil)
    assertEquals(List("⊦ k0 = 0 or (∃ k1. k0 = k1 +1)"),
                 num.get_all_axiom_linfos_spec(true).filter(_.lemmaname == "case-nat").map(l => xpp(l.lemmagoal.goalseq)))
  }

  private val dbl = Parse.parse_spec("enrich nat with\n  functions double : nat → nat;\n  variables n : nat;\n  axioms\n" +
    "    double-zero : double(zero) = zero;\n    double-succ : double(succ(n)) = succ(succ(double(n)));\nend enrich\n",
    "double", List(("nat", nat)))

  /** An enrichment has the operations of the specification it enriches, its own axioms, and is checked. */
  @Test def enrichmentAddsToTheSignatureOfTheUsedSpecification() : Unit = {
    assertEquals(List("double-zero", "double-succ"), dbl.get_all_axiom_linfos_spec(true).map(_.lemmaname))
    assertEquals(List("zero", "succ", "double"), dbl.specsignature.oplist.map(_.opsym.name))
    try { Parse.parse_spec("enrich nat with\n  variables n : nat;\n  axioms ax : pred(n, n) = n;\nend enrich\n", "bad", List(("nat", nat)))
          fail("no error") }
    catch { case _ : KIVError => }
  }

  /** The residue of a definition by the constructors of a data sort tests for the constructors that no axiom covers. */
  @Test def residueOfADefinitionTestsTheConstructorsNotCovered() : Unit = {
    def residue(axioms : List[kiv.proof.Seq]) =
      xpp(AxiomsToDefinition("double", nat.datasortdeflist, nat.specgens, dbl.specvars, Nil).nondefpredicate_of_axioms(axioms)._1)
    assertEquals("λ n0. false", residue(dbl.specaxioms.take(2)))
    assertEquals("λ n0. ∃ n1. n0 = succ(n1)", residue(dbl.specaxioms.take(1)))
  }

  /** A renamed exception is still caught by its handler and still the one its specification names. */
  @Test def renamingAnExceptionRenamesItsHandlers() : Unit = {
    val succ = nat.specsignature.oplist.find(_.opsym.name == "succ").get
    val mo = Morphism(List(Opren(succ, kiv.expr.Op(Symbol("next"), succ.typ, succ.prioint, None), "")))
    val fma = Parse.parse_expr("⟨try { throw succ } catch { succ: n := zero }⟩ (n = zero; succ: false)", Nil,
                               nat.specsignature.toCurrentsigWithKeep)
    assertEquals("⟨try { throw next } catch { next: n := zero }⟩ (n = zero; next: false)", xpp(fma.ap_morphism(mo)).replaceAll("\\s+", " "))
  }

  /** Basic and data specifications print in the syntax they are read in. */
  @Test def specificationsPrintAsTheyAreRead() : Unit = {
    val elem = Parse.parse_spec("specification\n  sorts elem;\n  constants c : elem;\n  variables a : elem;\n" +
                                "  axioms\n    cc : c = c;\nend specification\n", "elem", Nil)
    val list = Parse.parse_spec("data specification\n  using nat\n  natlist = nil | cons(hd : nat; tl : natlist);\n" +
                                "  variables x : natlist; n : nat;\nend data specification\n", "natlist", List(("nat", nat)))
    for ((spec, used) <- List((nat, Nil), (elem, Nil), (list, List(("nat", nat)))))
      assertEquals(spec, Parse.parse_spec(xpp(spec), spec.specname, used))
    assertTrue(xpp(list).contains("natlist = nil | cons(hd : nat; tl : natlist);"))
  }
}
