/*
 * Tests the SMT interface on a spec with axioms fc and px, whose lemma base holds only those
 * axioms. check finds the solver's entry in the algorithm list for unit elem, runs checkValidity
 * on the parsed goal and returns the result part. Each test that needs a solver program calls
 * Assume first, so a missing solver skips the test and does not fail it. The project tests change
 * the working directory and restore it in finally. The parse test feeds canned solver output and
 * runs no solver.
 */
package kiv.smt

import kiv.command.ProjectFixture
import kiv.lemmabase.Lemmabase
import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.project.{Devgraph, Devspec, Unitinstalled}
import kiv.rule.{Emptyarg, Oktestres, Refineredtype}
import org.junit.Assert.{assertEquals, assertNotEquals, assertTrue}
import org.junit.{Assume, Test}

class SMTTest {
  private val spec = Parse.parse_spec("""specification
  sorts elem;
  constants c : elem;
  functions f : elem → elem;
  predicates p : elem;
  variables x, y: elem;
  axioms
    fc: f(c) = c;
    px: p(x) -> p(f(x));
end specification""", "elem", Nil)
  private val base = Lemmabase.default_lemmabase.copy(thelemmas = spec.get_all_axiom_linfos_spec(true))
  private val dvg = Devgraph("p", List(Devspec("elem", Nil, Unitinstalled, Some(spec), "")), Nil)

  private def check(goal: String, solver: SMTSolver.SolverType.Value = SMTSolver.SolverType.Z3): SMTSolver.Result = {
    // Assume turns a missing solver into a skipped test.
    Assume.assumeTrue(SolverFactory.available(solver))
    // get throws if the list has no entry under the solver's name.
    val algo = Algorithm.smtdatalist("elem", spec, base, Nil, dvg).find(_._1 == solver.toString).get._2
    algo.checkValidity(solver.toString, Parse.parse_seq(goal, Nil, spec.currentsig), "lem", Nil, None, Set(), 10)._2
  }

  /**
   * Builds the expected unsat core, with each name qualified by unit elem and an empty middle
   * part.
   */
  private def used(names: String*) = names.map(KIVLemmaName("elem", "", _)).toSet[SMTSolver.UnsatCorePart]

  @Test def goalIsProvedWithTheAxiomsItUses(): Unit = {
    // From x = y and f(x) = c, f(f(y)) becomes f(c), and fc gives c, so only fc is reported.
    val res = check("x = y, f(x) = c ⊦ f(f(y)) = c")
    assertEquals(SMTSolver.ReturnStatus.Proved, res.status)
    assertEquals(used("fc"), res.usedLemmas)
  }

  @Test def quantifiedImplicationAxiomIsUsed(): Unit = {
    // px is applied twice, first with x and then with f(x).
    val res = check("p(x) ⊦ p(f(f(x)))")
    assertEquals(SMTSolver.ReturnStatus.Proved, res.status)
    assertEquals(used("px"), res.usedLemmas)
  }

  @Test def goalThatDoesNotFollowIsNotProved(): Unit =
    // The goal does not follow, and the status expected is Unknown.
    assertEquals(SMTSolver.ReturnStatus.Unknown, check("⊦ f(x) = c").status)

  @Test def cvc4ProvesTheSameGoal(): Unit =
    assertEquals(SMTSolver.ReturnStatus.Proved, check("p(c) ⊦ p(f(c))", SMTSolver.SolverType.CVC4).status)

  @Test def dataTypesBecomeSolverDataTypes(): Unit = {
    Assume.assumeTrue(SolverFactory.available(SMTSolver.SolverType.Z3))
    val data = Parse.parse_spec("""data specification
  color = red | green | blue;
  tree = leaf | node(left : tree; right : tree);
  variables k: color; t, t0: tree;
end data specification""", "color", Nil)
    val lemmas = Lemmabase.default_lemmabase.copy(thelemmas = data.get_all_axiom_linfos_spec(true))
    val algo = Algorithm.smtdatalist("color", data, lemmas, Nil,
      Devgraph("p", List(Devspec("color", Nil, Unitinstalled, Some(data), "")), Nil)).find(_._1 == "Z3").get._2
    def status(goal: String) =
      algo.checkValidity("Z3", Parse.parse_seq(goal, Nil, data.currentsig), "lem", Nil, None, Set(), 10)._2.status
    assertEquals(SMTSolver.ReturnStatus.Proved, status("¬ k = red, ¬ k = green ⊦ k = blue"))
    // Injectivity of node gives t = t0, so left(node(t, t0)) = t equals t0.
    assertEquals(SMTSolver.ReturnStatus.Proved, status("node(t, t0) = node(t0, t) ⊦ left(node(t, t0)) = t0"))
    // Only a status other than Proved is required here.
    assertNotEquals(SMTSolver.ReturnStatus.Proved, status("⊦ k = red"))
  }

  /**
   * JUnit fails the test after 120000 milliseconds.
   */
  @Test(timeout = 120000) def ruleClosesTheGoalByTheLemmasTheSolverUsed(): Unit = {
    Assume.assumeTrue(SolverFactory.available(SMTSolver.SolverType.Z3))
    val oldpwd = kiv.fileio.file.pwd
    try {
      val d = new ProjectFixture("specification\n  sorts elem;\n  constants c : elem;\n  functions f : elem → elem;\n" +
        "  predicates p : elem;\n  variables x : elem;\n  axioms\n    fc: f(c) = c;\n    px: p(x) -> p(f(x));\nend specification\n",
        "lemmas\n  ffc : p(c) ⊦ p(f(f(c)));\n").open.BeginProofExt("ffc", false, false, true)
      val res = Z3RuleSMT.noninteractiveApply(d.devinfoseq, d.devinfogoalinfo, Oktestres, d, Emptyarg)
      // The rule refines the goal and leaves exactly one premise, the fc axiom as a sequent.
      assertEquals((Refineredtype, List("⊦ f(c) = c")), (res.ruleredtype, res.redtree.prems.map(xpp(_))))
    } finally kiv.fileio.file.cd(oldpwd)
  }

  // the unit's own data type nat stays a data type of the solver (not its integers): Z3 and CVC4
  // prove a goal by its constructors; the debug rule writes the problem into the unit's export folder
  @Test(timeout = 120000) def naturalNumbersOfTheUnitStayItsDataType(): Unit = {
    Assume.assumeTrue(SolverFactory.available(SMTSolver.SolverType.Z3) && SolverFactory.available(SMTSolver.SolverType.CVC4))
    val oldpwd = kiv.fileio.file.pwd
    try {
      val fixture = new ProjectFixture("data specification\n  nat = zero | succ(pred : nat);\n  variables n : nat;\n" +
        "end data specification\n", "lemmas\n  sz : ¬ succ(n) = zero;\n")
      val d = fixture.open.BeginProofExt("sz", false, false, true)
      for (rule <- List(Z3RuleDebug, CVC4RuleSMT))
        // Both the Z3 debug rule and the CVC4 rule close sz with no premises left.
        assertEquals(Nil, rule.noninteractiveApply(d.devinfoseq, d.devinfogoalinfo, Oktestres, d, Emptyarg).redtree.prems)
      // The debug run writes the problem file, which declares nat with its constructors as a
      // solver data type.
      assertTrue(fixture.read("specs/elem/export/Z3-sz.smt").contains("(declare-datatypes ((nat 0)) (((zero) (succ (pred nat)))))"))
    } finally kiv.fileio.file.cd(oldpwd)
  }

  // without nonlinear arithmetic nat multiplication stays the nat op that the spec keeps
  @Test def natMultiplicationStaysWithoutNonlinearArithmetic(): Unit = {
    import kiv.signature.GlobalSig._
    // The solver offers linear arithmetic only, and its binary and empty command line are only
    // stubs, since this test only converts lemmas.
    val solver = new SMTSolver(SMTSolver.SolverType.Z3, Set(SMTSolver.Features.LinearArithmetic)) {
      def binary = "z3"
      def commandLine(exe: java.io.File, timeout: Int) = Nil }
    val (n, m) = (kiv.expr.Xov(Symbol("n"), nat_type, false), kiv.expr.Xov(Symbol("m"), nat_type, false))
    // The lemma comm is ⊦ n * m = m * n over nat.
    val lemma = ToolBox.create_smt_linfo("comm", kiv.proof.TreeConstrs.mkseq(Nil, List(kiv.expr.FormulaPattern.Eq(
      kiv.expr.ExprConstrs.mkopap(nat_mult_rop, List(n, m)), kiv.expr.ExprConstrs.mkopap(nat_mult_rop, List(m, n))))))
    val ibase = kiv.lemmabase.Instlemmabase("", Lemmabase.default_lemmabase.copy(thelemmas = List(lemma)), Nil, Nil, Nil, None, None)
    val natspec = ExportSpec(spec, List(kiv.lemmabase.Speclemmabase("nat", List(ibase))), dvg, Set(nat_sort),
      Set(nat_mult_rop, nat_add_rop), Nil, Nil, Nil, Nil, Nil)
    val conv = NatConverter2(natspec, solver, Map())._1
    val ops = conv.base.thelemmas.find(_.lemmaname == "comm").get.thelemma.suc.flatMap(Algorithm.getOpsWithBool).toSet
    // After conversion comm still uses nat multiplication and not int multiplication, and nat
    // multiplication is listed as uninterpreted.
    assertEquals((true, false, true), (ops(nat_mult_rop), ops(int_mult_rop), conv.uninterpretedOps(nat_mult_rop)))
  }

  @Test def answersOfTheSolverAreRead(): Unit = {
    // The canned output has no error lines and exit code 0, and the map ties the solver name
    // elem--fc to the lemma fc.
    def parse(out: String*) = Z3Solver.parse(ProcessResult(out.toList, Nil, Some(0)), Map("elem--fc" -> KIVLemmaName("elem", "", "fc")))
    // unsat with a core naming fc and goal means Proved with fc used, no other parts and no model.
    assertEquals(SMTSolver.Result(SMTSolver.ReturnStatus.Proved, used("fc"), Nil, None), parse("unsat", "(elem--fc goal)"))
    // A core without goal means the lemmas alone are contradictory: Inconsistent.
    assertEquals(SMTSolver.ReturnStatus.Inconsistent, parse("unsat", "(elem--fc)").status)
    assertEquals(Some(SMTSolver.Model("(model)")), parse("sat", "(model)").model)
    // A run with no exit code is read as a timeout.
    assertEquals(SMTSolver.ReturnStatus.Timeout, Z3Solver.parse(ProcessResult(Nil, Nil, None), Map()).status)
  }
}
