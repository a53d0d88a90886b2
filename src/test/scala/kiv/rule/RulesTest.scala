/*
 * Applies calculus rules by name to small goals over the natural numbers, using TestGoal's goal,
 * apply and prems, and compares the printed premises with the expected sequents. The tests cover
 * propositional, quantifier, equation, program, loop, assert, temporal and exception rules, lemma
 * and proof-lemma application, moving between goals, induction with the simplifier in a project
 * fixture, and the rule registry. A rule that does not apply must raise Failure, which fails
 * catches. Premises are often compared after runs of whitespace are collapsed, because the printer
 * can break a sequent over lines.
 */
package kiv.rule

import kiv.expr.Xov
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Treepath
import kiv.proof.TreeConstrs.mkseq
import kiv.rule.TestGoal._
import kiv.util.Failure
import org.junit.Assert._
import org.junit.Test

class RulesTest {

  /**
   * body is passed by name so that it runs inside the try. If it returns normally, fail reports
   * that the rule applied. Only the Failure object is caught, so any other exception still ends
   * the test.
   */
  private def fails(body: => Any): Unit =
    try { body; fail("the rule applied") } catch { case Failure => () }

  @Test def conjunctionRightSplitsTheGoal(): Unit = {
    val devinfo = apply(goal("n = m ⊦ succ(n) = succ(m) ∧ m = n"), "conjunction right", Fmaposarg(R(1)))
    assertEquals(List("n = m ⊦ succ(n) = succ(m)", "n = m ⊦ m = n"), prems(devinfo))
    // Both premises are open, so the count of open goals is 2.
    assertEquals(2, devinfo.devinfosysinfo.sysopengoals)
  }

  @Test def quantifierRules(): Unit = {
    val all = goal("∀ n. n = m ⊦ zero = m")
    // all left with a term adds the instance zero = m and keeps the quantified formula.
    assertEquals(List("zero = m, ∀ n. n = m ⊦ zero = m"),
      prems(apply(all, "all left", Exrarg(L(1), Quanttermlist(List(fma("zero")))))))
    // With the flags false, true, false, the quantified formula is dropped and only the instance
    // remains.
    assertEquals(List("zero = m ⊦ zero = m"),
      prems(apply(all, "all left", Exrarg(L(1), Extquanttermlist(List(fma("zero")), false, true, false)))))
    // exists right also keeps the existential beside its instance m = m.
    assertEquals(List("⊦ m = m, ∃ n. n = m"),
      prems(apply(goal("⊦ ∃ n. n = m"), "exists right", Exrarg(R(1), Quanttermlist(List(fma("m")))))))
    // the bound variable is renamed where it is free in the goal
    assertEquals(List("n = zero ⊦ n0 = n0"), prems(apply(goal("n = zero ⊦ ∀ n. n = n"), "all right", Fmaposarg(R(1)))))
    // exists left also replaces the bound n by a fresh n0, since n occurs free in the succedent.
    assertEquals(List("n0 = m ⊦ m = n"), prems(apply(goal("∃ n. n = m ⊦ m = n"), "exists left", Fmaposarg(L(1)))))
  }

  @Test def cutCaseDistinctionAndWeakening(): Unit = {
    // cut formula gives one premise that assumes m = zero and one that must prove it.
    assertEquals(List("m = zero, n = m ⊦ m = n", "n = m ⊦ m = zero, m = n"),
      prems(apply(goal("n = m ⊦ m = n"), "cut formula", Fmaarg(fma("m = zero")))))
    assertEquals(List("n = m ⊦ m = n", "n = zero ⊦ m = n"),
      prems(apply(goal("n = m ∨ n = zero ⊦ m = n"), "case distinction", Fmaposarg(L(1)))))
    // Weakening removes left formula 2 and right formula 1, here m = k and m = n.
    assertEquals(List("n = m ⊦ k = n"),
      prems(apply(goal("n = m, m = k ⊦ m = n, k = n"), "weakening", Fmaposlistarg(List(L(2), R(1))))))
    // a case for each constructor of the data type
    assertEquals(List("n = zero ⊦ pred(n) = n", "n = succ(n0) ⊦ pred(n) = n"),
      prems(apply(goal("⊦ pred(n) = n"), "constructor cut", Vararg(fma("n").asInstanceOf[Xov]))))
  }

  @Test def equationRules(): Unit = {
    // flip equation swaps the sides of the left equation.
    assertEquals(List("succ(m) = n ⊦ pred(n) = m"), prems(apply(goal("n = succ(m) ⊦ pred(n) = m"), "flip equation", Fmaposarg(L(1)))))
    // Right formula 1 is a disjunction, not an equation, so flipping fails.
    fails(apply(goal("n = succ(m) ⊦ n = m ∨ n = k"), "flip equation", Fmaposarg(R(1))))
    // insert the equation: the equation is dropped or kept; rotated, it is used from right to left
    assertEquals(List("⊦ pred(succ(m)) = m"),
      prems(apply(goal("n = succ(m) ⊦ pred(n) = m"), "subst equation", Inserteqarg(L(1), false, true, Nil))))
    assertEquals(List("n = succ(m) ⊦ pred(succ(m)) = m"),
      prems(apply(goal("n = succ(m) ⊦ pred(n) = m"), "subst equation", Inserteqarg(L(1), false, false, Nil))))
    // Written as succ(m) = n, the equation is used from right to left, so n is again replaced by
    // succ(m), and it is dropped.
    assertEquals(List("⊦ pred(succ(m)) = m"),
      prems(apply(goal("succ(m) = n ⊦ pred(n) = m"), "subst equation", Inserteqarg(L(1), true, true, Nil))))
    // An equation in the succedent cannot be inserted, so the rule fails.
    fails(apply(goal("n = m ⊦ n = zero"), "subst equation", Inserteqarg(R(1), false, false, Nil)))
  }

  @Test def reduceEquationExpandTuplePropSimplificationAndChoice(): Unit = {
    // Equal succ terms reduce to equal arguments.
    assertEquals(List("⊦ n = m"), prems(apply(goal("⊦ succ(n) = succ(m)"), "reduce equation", Fmaposarg(R(1)))))
    // The tuple equation splits into one equation per component.
    assertEquals(List("⊦ n = m and m = k"), prems(apply(goal("⊦ (n, m) = (m, k)"), "expand tuple", Fmaarg(fma("(n, m) = (m, k)")))))
    val simp = apply(goal("⊦ n = m → ¬ m = k ∨ n = k"), "prop_simplification", Emptyarg)
    // The premise n = m of the implication and the negated m = k move to the antecedent, which
    // leaves n = k.
    assertEquals(List("m = k, n = m ⊦ n = k"), prems(simp))
    // a formula info for each formula of the goal
    assertEquals((2, 1), (simp.devinfogoalinfo.antfmainfos.length, simp.devinfogoalinfo.sucfmainfos.length))
    // The inner existential becomes a new function named after its type nat->nat and applied to
    // the bound n0.
    assertEquals(List("∀ n0. n0 = succ(f_nat->nat(n0)) ⊦ n = k"), prems(apply(goal("∀ n. ∃ m. n = succ(m) ⊦ n = k"), "choice left", Fmaposarg(L(1)))))
    // choice right names its new function variable after one of that type in the specification
    val fspec = kiv.parser.Parse.parse_spec("data specification\n  nat = zero | succ(pred : nat);\n  variables n, m : nat; f : nat → nat;\nend data specification\n", "nat", Nil)
    // With a function variable f : nat → nat declared, the new function is f0.
    assertEquals(List("⊦ ∃ n0. n0 = succ(f0(n0))"), prems(apply(goal("⊦ ∃ n. ∀ m. n = succ(m)", Nil, fspec), "choice right", Fmaposarg(R(1)))))
  }

  @Test def programRules(): Unit = {
    val loop = "⟨while ¬ n = zero do n := pred(n)⟩ (n = zero)"
    // skip right removes the skip and keeps the postcondition.
    assertEquals(List("⊦ n = n"), prems(apply(goal("⊦ ⟨skip⟩ (n = n)"), "skip right", Fmaposarg(R(1)))))
    // With the test ¬ n = zero in the antecedent, unwinding runs the body once and then the loop
    // again.
    assertEquals(List("not n = zero\n⊦ ⟨n := pred(n); while not n = zero do n := pred(n)⟩ (n = zero; default: false)"),
      prems(apply(goal("¬ n = zero ⊦ " + loop), "while unwind right", Fmaposarg(R(1)))))
    // n = zero makes the test false, so the loop is left and only the postcondition remains.
    assertEquals(List("n = zero ⊦ n = zero"), prems(apply(goal("n = zero ⊦ " + loop), "while exit right", Fmaposarg(R(1)))))
    // the test of the loop must follow from the goal
    fails(apply(goal("⊦ " + loop), "while unwind right", Fmaposarg(R(1))))
    // abort never terminates, so its diamond reduces to false.
    assertEquals(List("⊦ false"), prems(apply(goal("⊦ ⟨abort⟩ (n = n)"), "abort right", Fmaposarg(R(1)))))
  }

  // the loop is exited or unwound in front of the statements after it, which stay
  @Test def loopRules(): Unit = {
    def step(g: String, rule: String, arg: Rulearg) = prems(apply(goal(g), rule, arg)).map(_.replaceAll("\\s+", " "))
    // With count 1, unwinding adds the condition that 1 is not 0, runs the body once, and
    // continues with count 1 -1.
    assertEquals(List("not 1 = 0 and n = m -> ⟨n := succ(n); loop if n = m then n := succ(n) times 1 -1⟩ (n = zero; default: false) ⊦ "),
      step("⟨loop if n = m then n := succ(n) times 1⟩ (n = zero) ⊦", "loop unwind left", Fmaposarg(L(1))))
    // With count 0, exit drops the loop.
    assertEquals(List("n = zero ⊦ n = zero"), step("n = zero ⊦ ⟨loop n := succ(n) times 0⟩ (n = zero)", "loop exit right", Fmaposarg(R(1))))
    assertEquals(List("n = zero ⊦ ⟨n := succ(n)⟩ (n = zero; default: false)"),
      step("n = zero ⊦ ⟨loop n := succ(n) times 0; n := succ(n)⟩ (n = zero)", "loop exit right", Fmaposarg(R(1))))
    assertEquals(List("⟨n := succ(n)⟩ (n = zero; default: false) ⊦ "),
      step("⟨loop n := succ(n) times 0; n := succ(n)⟩ (n = zero) ⊦", "loop exit left", Fmaposarg(L(1))))
    // Unwinding on the right moves the trailing n := succ(n) into the postcondition of the unwound
    // diamond.
    assertEquals(List("⊦ not 1 = 0 and ⟨n := succ(n); loop n := succ(n) times 1 -1⟩ (⟨n := succ(n)⟩ (n = zero; default: false); default: false)"),
      step("⊦ ⟨loop n := succ(n) times 1; n := succ(n)⟩ (n = zero)", "loop unwind right", Fmaposarg(R(1))))
  }

  // the annotated statement becomes its program, and the statements after it stay
  @Test def assertRules(): Unit = {
    val prog = "⟨{ /*@ assert cut n = m @*/ n := m }; n := succ(n)⟩ (n = succ(m))"
    // assert right gives one premise to prove the asserted n = m and one that assumes it for the
    // program without the annotation.
    assertEquals(List("⊦ n = m", "⊦ n = m -> ⟨n := m; n := succ(n)⟩ (n = succ(m); default: false)"),
      prems(apply(goal("⊦ " + prog), "assert right", Fmaposarg(R(1)))).map(_.replaceAll("\\s+", " ")))
    // assert left splits on the assertion: either it is false, or the program runs.
    assertEquals(List("not n = m ⊦ ", "⟨n := m; n := succ(n)⟩ (n = succ(m); default: false) ⊦ "),
      prems(apply(goal(prog + " ⊦"), "assert left", Fmaposarg(L(1)))).map(_.replaceAll("\\s+", " ")))
  }

  // the loop's variables become traces f(n0) of the iterations, the loop the test of one step
  @Test def traceRight(): Unit = {
    val step = "n := f_nat->nat(n0); if not n = zero then n := pred(n)"
    assertEquals(List("⊦ ∀ f_nat->nat. n = f_nat->nat(0) and (∀ n0. (⦉" + step + "⦊ (true; default: true) and ⟨" + step +
                      "⟩ (n = f_nat->nat(n0 +1); default: false) ⊃ ⟨" + step + "⟩ (n = f_nat->nat(n0 +1); default: true); " +
                      "f_nat->nat(n0) = f_nat->nat(n0 +1))) -> (∃ n0. ⦉" + step + "⦊ (n = zero and n = zero; default: false))"),
      prems(apply(goal("⊦ ⦉while ¬ n = zero do n := pred(n)⦊ (n = zero)"), "trace right", Fmaposarg(R(1)))).map(_.replaceAll("\\s+", " ")))
  }

  @Test def temporalRules(): Unit = {
    def step(g: String, rule: String, arg: Rulearg) = prems(apply(goal(g), rule, arg)).map(_.replaceAll("\\s+", " "))
    // decompose strips □ from the named left and right formulas at once.
    assertEquals(List("n = zero, m = n ⊦ n = zero"), step("□ n = zero, m = n ⊦ □ n = zero", "decompose", Fmaposlistarg(List(L(1), R(1)))))
    // Although only right formula 1 is named, the □ on the left and the ◇ on the right are both
    // unfolded into now and \G, or now or \F.
    assertEquals(List("m = n, m = n and \\G m = n ⊦ n = zero, n = m or \\F n = m"),
      step("m = n, □ m = n ⊦ □ n = zero, ◇ n = m", "execute always", Fmaposarg(R(1))))
    // The first premise requires n = zero when the first statement ends; the second continues with
    // the rest of the program from there.
    assertEquals(List("[: n | n := zero] ⊦ \\G (last -> n = zero)", "[: n | n := zero; [PL [: n | n := succ(n)] and n = zero]] ⊦ "),
      step("[: n | n := zero; n := succ(n)] ⊦ ", "establish precondition", Fmafmaposarg(fma("n = zero"), L(1))))
    // the while rule takes the invariant and body it asks for as its argument
    assertEquals(3, step("[: n | while n = zero do n := succ(n)] ⊦ ", "abstract tlwhile left", Fmafmaposarg(fma("n = m"), L(1))).length)
  }

  // a handler of another exception before the thrown one's is passed over
  @Test def tlTryRunsTheHandlerOfTheThrownException(): Unit =
    // There are two premises: one refutes last at the start, and one holds the program with the
    // throw replaced by skip, followed by the pred handler's n := zero.
    assertEquals(List("last ⊦ false", "true ⊦ (not boolvar and n' = n) and [: n | skip; n := zero]"),
      prems(apply(goal("⊦ [: n | try { throw pred } catch { succ: skip; pred: n := zero }]"), "tl try right", Fmaposarg(R(1))))
        .map(_.replaceAll("\\s+", " ")))

  // assignments, and a program in the antecedent executed against the same one in the succedent
  @Test def assignChoiceAndExecuteRules(): Unit = {
    // assign right substitutes m for n in the postcondition.
    assertEquals(List("⊦ m = m"), prems(apply(goal("⊦ [n := m] (n = m)"), "assign right", Fmaposarg(R(1)))))
    // On the left, the diamond assignment also substitutes, which gives m = zero.
    assertEquals(List("m = zero ⊦ k = k"), prems(apply(goal("⟨n := m⟩ (n = zero) ⊦ k = k"), "assign left", Fmaposarg(L(1)))))
    val asg = "⟨n := m⟩ (n = m; default: false)"
    // The left formula stays, and the right call is executed against it, which leaves m = k.
    assertEquals(List(asg + " ⊦ m = k"),
      prems(apply(goal(asg + " ⊦ ⟨n := m⟩ (n = k; default: false)"), "execute call", Fmaposlistarg(List(L(1), R(1))))))
    // Two boxes of the same call on the right merge into one whose postcondition is the
    // disjunction of both.
    assertEquals(List("⊦ [n := m] (n = k or n = m; default: true)"), prems(apply(goal("⊦ [n := m] (n = m; default: true), " +
      "[n := m] (n = k; default: true)"), "contract call right", Fmaposlistarg(List(R(1), R(2))))))
    val loop = "⟨while ¬ n = zero do n := pred(n)⟩ (n = zero; default: false)"
    // Executing the while loop against itself gives two premises.
    assertEquals(2, prems(apply(goal(loop + " ⊦ " + loop), "execute while", Fmaposlistarg(List(L(1), R(1))))).length)
  }

  // an exception that only the left formula specifies must lead to the right one's default
  @Test def executeCallWithAnExceptionOfTheLeftFormulaOnly(): Unit =
    // Only the third premise is compared, after whitespace is collapsed.
    assertEquals("⟨n := m⟩ (false; pred: n = n, default: false) ⊦ n = k -> n = zero",
      prems(apply(goal("⟨n := m⟩ (n = m; pred: n = k, default: n = n) ⊦ ⟨n := m⟩ (n = k; default: n = zero)"),
                  "execute call", Fmaposlistarg(List(L(1), R(1)))))(2).replaceAll("\\s+", " "))

  // a modality written without exceptions is taken as one written with the default ones of its kind
  @Test def rulesOnModalitiesWrittenWithoutExceptions(): Unit = {
    // There are three premises: the strong diamond of the assignment, the postcondition with n0
    // for the value n gets, and true.
    assertEquals(List("⊦ ⦉n := m⦊ (true; default: true)", "⊦ ⟨n := m⟩ (n = n0; default: false) -> succ(n0) = succ(m)", "⊦ true"),
      prems(apply(goal("⊦ ⟨n := m⟩ (succ(n) = succ(m))"), "split right", Fmaposarg(R(1)))))
    // Splitting a diamond with postcondition false on the left leaves two premises with false on
    // the left.
    assertEquals(List("false ⊦ ", "false ⊦ "), prems(apply(goal("⟨n := m⟩ false ⊦"), "split left", Fmaposarg(L(1)))))
    // each rule steps on the goal written without exceptions as on its ; default: form
    val loop = "⟨while ¬ n = zero do n := pred(n)⟩ (n = zero%1$s)"
    val times = "⟨loop n := succ(n) times m⟩ (n = k%1$s)"
    val pos = Fmaposlistarg(List(L(1), R(1)))
    for ((seq, default, rule, arg) <- List(
           ("⟨n := m⟩ (n = m%1$s) ⊦ ⟨n := m⟩ (n = k%1$s)", "; default: false", "execute call", pos),
           ("[n := m] (n = m%1$s) ⊦ [n := m] (n = k%1$s)", "; default: true", "execute call", pos),
           ("⊦ [n := m] (n = m%1$s), [n := m] (n = k%1$s)", "; default: true", "contract call right", Fmaposlistarg(List(R(1), R(2)))),
           ("⟨n := m⟩ (n = m%1$s), ⟨n := m⟩ (n = k%1$s) ⊦ m = k", "; default: false", "contract call left", Fmaposlistarg(List(L(1), L(2)))),
           (loop + " ⊦ " + loop, "; default: false", "execute while", pos),
           (times + " ⊦ " + times, "; default: false", "execute loop", pos)))
      // %1$s is filled with the default clause or with nothing, and both forms must give the same
      // premises; the rule name is the assertion message.
      assertEquals(rule, prems(apply(goal(seq.format(default)), rule, arg)), prems(apply(goal(seq.format("")), rule, arg)))
  }

  @Test def axiomClosesTheGoal(): Unit = {
    // The succedent formula also stands in the antecedent, so axiom closes the goal with no
    // premises.
    val devinfo = apply(goal("n = m ⊦ n = m"), "axiom", Emptyarg)
    assertEquals(Nil, prems(devinfo))
    assertEquals(0, devinfo.devinfosysinfo.sysopengoals)
  }

  @Test def ruleThatDoesNotApplyFails(): Unit = {
    // m = n and n = m are different formulas, so axiom does not apply.
    fails(apply(goal("n = m ⊦ m = n"), "axiom", Emptyarg))
    fails(apply(goal("n = m ⊦ m = n"), "conjunction left", Fmaposarg(L(1))))
    // An unknown rule name fails the same way.
    fails(apply(goal("n = m ⊦ m = n"), "no such rule", Emptyarg))
  }

  @Test def applyLemmaInstantiatesByMatching(): Unit = {
    // This argument is only used below to try a lemma name that does not exist.
    val arg = ApplyLemmaarg(None, "sel-pred", mkseq(Nil, Nil), Instlist(Map.empty, Map.empty), false)
    val devinfo = goal("⊦ pred(succ(zero)) = zero").ApplyLemma("sel-pred")
    // the theorem, its precondition, and the goal with its instance (already there: false)
    assertEquals(List("⊦ pred(succ(n0)) = n0", "⊦ true, pred(succ(zero)) = zero", "false ⊦ pred(succ(zero)) = zero"),
      prems(devinfo))
    assertEquals(1, devinfo.devinfoctree.rulecount("apply lemma"))
    // Applying the lemma records one backtrack point.
    assertEquals(1, devinfo.devinfosysinfo.backtrackpoints)
    // A lemma name that is not in the base fails.
    fails(apply(goal("⊦ pred(succ(zero)) = zero"), "apply lemma", arg.copy(applylemmaname = "nosuch")))
  }

  // < and > move among the open goals only, past the closed premise of the applied theorem
  @Test def nextAndPreviousGoalPassOverClosedPremises(): Unit = {
    val devinfo = goal("⊦ pred(succ(zero)) = zero").ApplyLemma("sel-pred")
    // The theorem's own premise has the type Lemmagoaltype; the other two are main goals.
    assertEquals(List(kiv.proof.Lemmagoaltype, kiv.proof.Maingoaltype, kiv.proof.Maingoaltype),
                 devinfo.get_unitinfo.unitinfoseqinfo.map(_.goaltype))
    val d2 = devinfo.SwitchGoal(2)
    // From goal 2, next goes to 3 and then wraps to 2, never to 1; previous from 2 also gives 3.
    assertEquals(List(3, 2, 3), List(d2.NextGoal(), d2.NextGoal().NextGoal(), d2.PreviousGoal()).map(_.devinfosysinfo.currentgoal))
    // From goal 1, next goes to 2.
    assertEquals(2, d2.SwitchGoal(1).NextGoal().devinfosysinfo.currentgoal)
  }

  // each goal knows its path in the tree, so a goal is refused as its own proof lemma
  @Test def goalIsNotItsOwnProofLemma(): Unit = {
    val devinfo = apply(goal("n = m ∨ n = zero ⊦ m = n"), "disjunction left", Fmaposarg(L(1)))
    // After the split, each goal records its branch, [1] or [2].
    assertEquals(List(List(1), List(2)), devinfo.get_unitinfo.unitinfoseqinfo.map(_.goaltreepath.thetreepath))
    fails(apply(devinfo, "apply proof lemma", Intsarg(List(1))))
  }

  // the instances x := t of a lemma's variables go to them in any order; a name that is none of them is refused where it stands
  @Test def lemmaInstancesByName(): Unit = {
    val validator = new kiv.communication.SubstlistValidator(List("n", "m").map(fma(_).asInstanceOf[Xov]), Nil, spec.currentsig)
    // The instances are given as m then n, but they come back in the validator's order of
    // variables, n then m.
    assertEquals(List("succ(zero)", "n"),
      validator.validate("m := n, n := succ(zero)", None)._1.sutermlist.map(kiv.printer.Prettyprint.xpp(_)))
    try { validator.validate("n := n, k := zero", None); fail("k was taken") }
    catch { case e: kiv.util.Parsererror => assertEquals(Some(8), e.loc.map(_.column)) }
  }

  @Test def proofLemmaFromAnotherBranch(): Unit = {
    val devinfo = apply(goal("n = m ∨ n = zero ⊦ m = n"), "disjunction left", Fmaposarg(L(1)))
    val vars = List(fma("n"), fma("m")).map(_.asInstanceOf[Xov])
    // Goal 2 uses goal 1 as a lemma, with n and m swapped.
    val devinfo2 = apply(devinfo.devinfo_switch_goal(2), "apply proof lemma",
                         Prooflemmaarg(List(1), Substlist(vars, List(fma("m"), fma("n")))))
    assertEquals(List("n = m ⊦ m = n", "n = m ⊦ m = n", "n = zero ⊦ m = n, m = n", "n = m, n = zero ⊦ m = n"), prems(devinfo2))
    val tree = devinfo2.devinfoctree
    assertEquals(List(1), Prooflemma.pl_get_treepath_of_prooflemma(tree, List(2, 1)))
    // goal 1 is now reached from the node of goal 2 through its proof lemma, before it was not
    assertTrue(Prooflemma.pl_is_reachable(tree, List(1), tree.tree_select(Treepath(List(2))), List(2)))
    assertFalse(Prooflemma.pl_is_reachable(devinfo.devinfoctree, List(1), devinfo.devinfoctree.tree_select(Treepath(List(2))), List(2)))
    // a node can not be a proof lemma of a goal below it
    fails(apply(devinfo, "apply proof lemma", Intsarg(Nil)))
  }

  @Test(timeout = 120000) def structuralInductionAndTheSimplifierProveATheorem(): Unit = {
    // The working directory is saved here and put back in finally, even when an assertion fails.
    val oldpwd = kiv.fileio.file.pwd
    try {
      // The fixture builds a project from the specification and the lemma list; open yields the
      // unit's state, and the three axioms become local simplifier rules.
      val d = new kiv.command.ProjectFixture("specification\n  sorts nat;\n  constants zero : nat;\n" +
        "  functions succ : nat → nat; + : nat × nat → nat prio 9 left;\n  induction nat generated by zero, succ;\n" +
        "  variables n, m : nat;\n  axioms\n    inj-succ : succ(n) = succ(m) ↔ n = m;\n    add-zero : n + zero = n;\n" +
        "    add-succ : n + succ(m) = succ(n + m);\nend specification\n", "lemmas\n  zeroadd : zero + n = n;\n  comm : n + m = m + n;\n")
        .open.AddLocalSimplifierRules(Some(List("inj-succ", "add-zero", "add-succ")))
      // Structural induction on n, applied interactively with an ok test result.
      def induction(d: kiv.kivstate.Devinfo) = d.ApplyRuleArg(kiv.command.Applyrulecmdparam(true, "structural induction",
        Vararg(fma("n").asInstanceOf[Xov]), "interactive", Oktestres))
      val d1 = induction(d.BeginProofExt("zeroadd", false, false, true))
      assertEquals(List("⊦ zero + zero = zero", "zero + n = n ⊦ zero + succ(n) = succ(n)"), prems(d1))
      // Two simplifier calls close both the base case and the step case.
      val d2 = d1.ApplyRule("simplifier").ApplyRule("simplifier")
      assertEquals(0, d2.devinfosysinfo.sysopengoals)
      // the step case again keeps what the induction gave it
      val supp = kiv.gui.PaintTree.get_treeinfo(d2.devinfosysinfo.treewindow).get.support
      // Marks the node at tree position [2] as the last one chosen, so that GoalAgainWithIndhyp
      // acts on the step case.
      supp.lastpos = supp.poslist.find(_._3.treepos == List(2)).get
      val again = d2.GoalAgainWithIndhyp.devinfogoalinfo
      assertTrue(again.appliedindhypp && again.localheuinfos.exists(_._1 == "induction"))
      // the other free variables are generalised in the hypothesis
      assertEquals(List("⊦ zero + m = m + zero", "∀ m. n + m = m + n ⊦ succ(n) + m = m + succ(n)"),
        prems(induction(d.BeginProofExt("comm", false, false, true))))
    } finally kiv.fileio.file.cd(oldpwd)
  }

  @Test def rulesThatCommandsAndHeuristicsNameAreRegistered(): Unit =
    for (name <- List("apply lemma", "induction", "apply proof lemma", "unfold", "weakening", "cut formula",
                      "case distinction", "simplifier", "while unwind right", "loop exit left", "omega right", "Z3", "CVC4",
                      "subst equation", "flip equation", "apply elim lemma", "call right", "apply axiom", "assign right",
                      "execute loop", "proc fix right", "while fix left"))
      // get_rule looks each name up in all rule bags, and the rule it finds must carry that same
      // name.
      assertEquals(name, KivRules.get_rule(name, KivRules.allrulebags).name)
}
