package kiv.tlrule

import java.io.File
import java.nio.file.Files

import kiv.communication._
import kiv.fileio.file
import kiv.kivstate.Devinfo
import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.project.{Devgraph, Specname}
import kiv.rule.{Notestres, Ruleresult, Testresult}
import kiv.proof.{Goalinfo, Seq}
import kiv.signature.GlobalSig
import kiv.tl.{ExcRgboxdia, Genrule, OperatorFct, RGif}
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object TlRulesTest {
  private var base: Devinfo = _

  /** A project with a unit (N, Z flexible variables, a procedure q#) and its temporal theorems. */
  @BeforeClass def project(): Unit = {
    val home = Files.createTempDirectory("kivhome").toFile
    home.deleteOnExit()
    GlobalOptions.set_kiv_projects_directory(home + "/projects")
    val specdir = new File(home, "projects/p1/specs/tl")
    specdir.mkdirs()
    Files.writeString(new File(home, "projects/projects").toPath, "")
    file.cd("?/p1")
    Devgraph.default_devgraph.copy(projectname = "p1").save_devgraph_til_ok()
    Files.writeString(new File(specdir, "specification.utf8").toPath,
      "specification\n  sorts elem;\n  constants zero : elem;\n  functions succ : elem → elem;\n" +
      "  procedures q#(elem; elem); r#(elem; elem); w#(elem; elem);\n  variables n, N, Z : elem;\n  declarations\n    q#(Z; N) { N := Z };\n" +
      "    r#(Z; N) { atomic true { N := Z } };\n    w#(Z; N) { atomic true { while N = zero do N := Z } };\n" +
      "end specification\n")
    TheCommandQueue.send(OwnchoiceDialogCommand[String](Some(("tl", "tl"))))
    var d = CreateSpecificationCommand().apply(Devinfo.current_project_devinfo).asInstanceOf[Devinfo]
    d = InstallUnitCommand(Specname("tl")).apply(d).asInstanceOf[Devinfo]
    d = WorkOnUnitCommand(Some(Specname("tl"))).apply(d).asInstanceOf[Devinfo]
    Files.writeString(new File(specdir, "sequents.utf8").toPath,
      "lemmas\n  asg : N = zero |- [: N | N := succ(N); N := zero];\n" +
      "  ite : N = zero |- [: N | if N = zero then N := succ(N) else skip];\n" +
      "  call : Z = zero |- [: N | q#(Z; N)];\n  casg : N = zero |- [: N | N :∈ λ n. n = succ(N)];\n" +
      "  atomicstep : [: N | r#(Z; N)] |- N = zero;\n  atomicwhile : [: N | w#(Z; N)] |- N = zero;\n" +
      "  rgq : ⊦ [: Z, N | Z'' = Z', Z' = Z, Z = zero, q#(Z; N)] (N = Z);\n" +
      "  rg2 : ⊦ [: N, Z | N'' = N', N' = N, true, q#(N; Z)] (Z = N), N = zero, [: N, Z | N'' = N', N' = N, true, q#(N; Z)] (Z = zero);\n" +
      "  ilv : ⊦ [: N, Z | N'' = N', N' = N, true, q#(N; Z) \\|| q#(N; Z)] (Z = N);\n")
    base = LoadNewTheoremsCommand().apply(d).asInstanceOf[Devinfo]
  }
}

/** The tl rules on the goal of a theorem, as the rule commands apply them. */
class TlRulesTest {
  import TlRulesTest.base

  // the premises of the rule (test and rule functions) on the goal of the theorem
  private def apply_rule(theorem: String, test: (Seq, Goalinfo, Devinfo) => Testresult,
                         rule: (Seq, Goalinfo, Testresult, Devinfo) => Ruleresult): List[String] = {
    val d = BeginProofCommand(theorem).apply(base).asInstanceOf[Devinfo]
    val testres = test(d.devinfoseq, d.devinfogoalinfo, d)
    assertNotEquals(Notestres, testres)
    rule(d.devinfoseq, d.devinfogoalinfo, testres, d).redtree.prems.map(xpp(_).replaceAll("\\s+", " "))
  }

  @Test def tlAssignExecutesTheFirstAssignmentInAStep(): Unit =
    assertEquals(List("N = zero, last ⊦ false", "n0 = zero, true ⊦ [: N | N := zero] and not boolvar and n1 = succ(n0)"),
                 apply_rule("asg", AssignRule.tl_assign_r_test, AssignRule.tl_assign_r_rule))

  @Test def tlIfTakesTheBranchOfTheTestInTheStep(): Unit =
    assertEquals(List("N = zero, last ⊦ false", "n0 = zero, true ⊦ (n0 = zero and [: N | N := succ(N)] or not n0 = zero and " +
                      "[: N | skip]) and not boolvar and n1 = n0"),
                 apply_rule("ite", IfRules.tl_if_r_test, IfRules.tl_if_r_rule))

  @Test def tlRuleAppliesByNameAsTheProofCommand(): Unit = {
    val d = BeginProofCommand("asg").apply(base).asInstanceOf[Devinfo].ApplyRule("tl assign right")
    assertEquals(List("N = zero, last ⊦ false", "n0 = zero, true ⊦ [: N | N := zero] and not boolvar and n1 = succ(n0)"),
                 d.devinfoctree.prems.map(xpp(_).replaceAll("\\s+", " ")))
  }

  // the split of a rely-guarantee box is found under its key: the box's prefix and its program's
  @Test def tlStrategyIsSelectedByTheKeyOfTheFormula(): Unit = {
    BeginProofCommand("asg").apply(base)
    val phi = Parse.parse_expr("[: N | N = N, N = N, true, [PL N = zero or N = succ(zero)]] (N = zero)", Nil, GlobalSig.readcurrentsig)
    val st = OperatorFct.hrfun_or(ExcRgboxdia.excrg_split_funs)(Genrule.mktlstate_simple(Nil, Seq(Nil, List(phi))))
    assertEquals("[: N | N = N, N = N, true, [PL N = zero]] (N = zero) and [: N | N = N, N = N, true, [PL N = succ(zero)]] (N = zero)",
                 xpp(st.st_obj.tlseq_expr).replaceAll("\\s+", " "))
  }

  // a plain if without else takes the step of its test also when the test is false, as the diamond variant does
  @Test def rgboxIfWithoutElseTakesTheStepOfTheTest(): Unit = {
    BeginProofCommand("asg").apply(base)
    val phi = Parse.parse_expr("[: N | N = N, N = N, true, if N = zero then N := succ(N)] (N = zero)", Nil, GlobalSig.readcurrentsig)
    val st = RGif.excrg_box_if_fun(Genrule.mktlstate_simple(Nil, Seq(Nil, List(phi))))
    assertEquals("N = zero and [: N | N = N, N = N, true, skip; N := succ(N)] (N = zero) or not N = zero and [: N | N = N, N = N, true, skip] (N = zero)",
                 xpp(st.st_obj.tlseq_expr).replaceAll("\\s+", " "))
  }

  // the formula picked in the dialog (its first button) gets the lemma rgq, whose invariant Z = zero is instantiated for q#(N; Z)
  @Test def rgLemmaOnThePickedFormulaWithItsInstantiatedInvariant(): Unit = {
    TheCommandQueue.send(OnechoiceDialogCommand(Some((("", 0), "OK"))))
    val prems = apply_rule("rg2", RGLemma.rg_apply_lemma_test(false), RGLemma.rg_apply_lemma_rule(false))
    assertEquals(List("⊦ (N = n0 and Z = z) and \\G N' = N -> N = zero, N = zero, [: N, Z | N'' = N', N' = N, true, q#(N; Z)] (Z = zero)",
                      "⊦ n = zero and (n0 = n and n0 = n) and (n = zero -> n0 = zero) -> n0 = n, false, false"), List(prems(1), prems(3)))
    // a rely conjunct that is not reflexive is left out, though the guar keeps its variable
    val rely = Parse.parse_expr("N'' = N' and Z'' = succ(Z')", Nil, GlobalSig.readcurrentsig)
    assertEquals("N' = N", xpp(RGLemma.strongest_reflexive_transitive_union(rely, Parse.parse_expr("Z' = Z and N' = N", Nil, GlobalSig.readcurrentsig))))
  }

  @Test def ilvRgLemmaOnAnInterleavingOfTwoCalls(): Unit =
    assertEquals("⊦ (Z = N and Z = N) and N = zero and N = zero -> last and not lastexc() -> Z = N",
                 apply_rule("ilv", IlvRGLemma.ilv_rg_apply_lemma_test(false), IlvRGLemma.ilv_rg_apply_lemma_rule(false)).last)

  @Test def tlCallRunsTheBodyWithTheValueParameterAsLocal(): Unit =
    assertEquals(List("Z = zero ⊦ [: N | let* Z0 = Z in N := Z0]"),
                 apply_rule("call", CallRule.tl_call_r_test, CallRule.tl_call_r_rule))

  // the choose formula holds of the next value, as an equation does for a plain assignment
  @Test def tlAssignExecutesAChooseAssignment(): Unit =
    assertEquals(List("N = zero, last ⊦ false", "n0 = zero, true ⊦ (last and not lastexc()) and not boolvar and n1 = succ(n0)"),
                 apply_rule("casg", AssignRule.tl_assign_r_test, AssignRule.tl_assign_r_rule))

  // in the antecedent: a body that is one step, and one that must be shown to terminate
  @Test def tlAtomicCallLeftRunsTheBodyOnStaticCopies(): Unit = {
    assertEquals(List("[: N | N := n1] and (N = n0 and Z = z) and ⟨n0 := z⟩ (n0 = n1; default: false) ⊦ N = zero"),
                 apply_rule("atomicstep", AtomicCall.tl_atomic_call_test, AtomicCall.tl_atomic_call_rule))
    assertEquals("N = n0 and Z = z -> ⦉while n0 = zero do n0 := z⦊ (true; default: false) ⊦ N = zero",
                 apply_rule("atomicwhile", AtomicCall.tl_atomic_call_test, AtomicCall.tl_atomic_call_rule).last)
  }
}
