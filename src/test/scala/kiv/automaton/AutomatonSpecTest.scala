/*
 * Parses automaton specifications over a small base specification and checks what the parser
 * derives from them: step axioms named stepf-<from>-<to> for labelled control-flow steps, the
 * lstep and pre definitions, the local invariant, proof obligations, special actions, contracts
 * and refinements. Most tests start from the counter text and change it by string replacement, so
 * each depends on the exact substrings it replaces. Several print a parsed specification and parse
 * the text again, expecting the same print. fails expects a parser or type error whose text holds
 * a given phrase.
 */
package kiv.automaton

import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.spec.AutomatonSpec9
import kiv.util.{Parsererror, Typeerror}
import org.junit.Assert._
import org.junit.Test

class AutomatonSpecTest {
  /**
   * Parsed lazily, once per test instance. It supplies the sorts tid and elem, the constant e0,
   * the predicate ok and the variables that every automaton text below uses, so each text is
   * parsed with base as its only named import.
   */
  private lazy val base = Parse.parse_spec("specification\n  sorts tid, elem;\n  constants e0 : elem;\n  predicates ok : elem;\n" +
    "  variables T : tid; X, Y, Z, W, V : elem;\nend specification", "base", Nil)

  /**
   * Wraps a body as the automaton specification Cnt over base, registered as cnt, and casts the
   * result; a text that parses to another kind of specification fails the cast, not the parser.
   */
  private def automaton(body: String): AutomatonSpec9 =
    Parse.parse_spec("automaton specification Cnt using base\n" + body + "\nend automaton specification", "cnt",
                     List("base" -> base)).asInstanceOf[AutomatonSpec9]

  private val counter = "  procedures set#(elem);\n  state variables X;\n  local state variables Y;\n  thread id T;\n" +
    "  external labels I;\n  initial state X = e0;\n  declarations\n" +
    "    I: set#(Z) { /*@ S1: @*/ Y := Z; /*@ S2: @*/ X := Y; /*@ S3: @*/ return @I };\n"

  /**
   * Theorem names in list order, the form most assertions compare.
   */
  private def names(thms: List[kiv.spec.Theorem]) = thms.map(_.theoremname)

  @Test def automatonSpecificationIsBuilt(): Unit = {
    // the axioms, read (and inferred) before the sections above them are inferred, keep their type variables apart
    val spec = automaton(counter + "  invariants S2, S3: ok(Y);\n  rely condition X0 = X;\n  axioms a1: ok(e0);")
    // The specification is registered under the given name cnt, while the automaton's own name Cnt
    // comes from the text.
    assertEquals(("cnt", "Cnt", List("I"), List("a1")), (spec.specname, spec.name.name, spec.externalLabels, names(spec.axiomlist)))
    // The local state lists the thread id T ahead of the declared local Y.
    assertEquals(List("T", "Y"), spec.localstate.map(_.xovsym.name))
    assertTrue(names(spec.automatonstepspec.axiomlist).containsSlice(List("pre-def", "stepf-I-S1-0", "stepf-S1-S2-1")))
    val linv = spec.automatonstepspec.axiomlist.find(_.theoremname == "linv-def").get
    // The invariants section S2, S3: ok(Y) becomes one implication per listed label, with Y read
    // from the local state ls.
    assertEquals("⊦ CntLInv(gs, ls, pc) <-> (pc = S2 -> ok(ls.Y)) and (pc = S3 -> ok(ls.Y))", Prettyprint.xpp(linv.theoremseq))
    // One step obligation per control-flow step in order, framed by init-inv and rely-stable;
    // guar-S2-S3 appears only for the step S2 to S3.
    assertEquals(List("init-inv", "step-I-S1", "step-S1-S2", "step-S2-S3", "guar-S2-S3", "step-S3-I", "rely-stable"),
                 names(spec.obligations))
    // only the step S2 -> S3 writes the global state
    assertEquals(List(("I", "S1", true), ("S1", "S2", true), ("S2", "S3", false), ("S3", "I", true)), spec.refinementData._4)
  }

  /**
   * Uses if, while, a nondeterministic or, an inlined auxiliary call, an atomic nondeterministic
   * operation under label J and a global operation reset#, to show how each construct becomes
   * steps.
   */
  @Test def stepsFollowTheControlFlow(): Unit = {
    val spec = automaton("  procedures run#(); aux#(elem; ; elem); put#(elem; elem) nondeterministic; reset#(; elem);\n" +
      "  state variables X;\n  local state variables Y;\n  thread id T;\n  external labels I, J;\n  initial state X = e0;\n" +
      "  declarations\n    I: run#() { /*@ R1: @*/ if ok(X) then { /*@ R2: @*/ Y := X } else { /*@ R3: @*/ skip }; " +
      "/*@ R4: @*/ while ok(Y) do { /*@ R5: @*/ { { /*@ R8: @*/ Y := e0 } or { /*@ R9: @*/ Y := X } } }; " +
      "/*@ R6: @*/ aux#(Y; ; W); /*@ R7: @*/ return @I };\n" +
      "    auxiliary aux#(Z; ; W) { /*@ A1: @*/ W := Z; /*@ A2: @*/ return @toCaller };\n" +
      "    J: atomic put#(V; X) { X := V; return @J };\n    global reset#(; X) { X := e0 };")
    val axioms = spec.automatonstepspec.axiomlist
    // Keeps the two labels from each stepf- name: "stepf-R1-R2-0".split("-") gives stepf, R1, R2,
    // 0, and slice(1, 3) joins them to R1-R2.
    val stepfs = names(axioms).filter(_.startsWith("stepf-")).map(_.split("-").slice(1, 3).mkString("-"))
    // the tests of if and while give exclusive deterministic steps, the inlined auxiliary call its own labels
    assertTrue(stepfs.containsSlice(List("R1-R2", "R1-R3")) && stepfs.containsSlice(List("R4-R5", "R4-R6")))
    // The auxiliary's labels get the calling label as a prefix, R6_A1 and R6_A2, and its return to
    // the caller leads on to R7.
    assertTrue(stepfs.containsSlice(List("R6-R6_A1", "R6_A1-R6_A2", "R6_A2-R7")))
    // the branches of or and the nondeterministic atomic step only define lstep
    assertFalse(stepfs.exists(s => s.startsWith("R5") || s.startsWith("J")))
    val lstep = Prettyprint.xpp(axioms.find(_.theoremname == "lstep-def").get.theoremseq)
    // The message argument prints the whole lstep text if the check fails; the call of put#
    // appears with the thread id ls.T and its argument V.
    assertTrue(lstep, lstep.contains("pc0 = R8") && lstep.contains("pc0 = R9") && lstep.contains("callput#(ls.T, V)"))
    assertTrue(names(spec.obligations).containsSlice(List("step-R5-R8", "step-R5-R9")))
    // Whitespace runs are folded to single spaces before comparing. The obligation for J runs the
    // body X := V as one program under both invariants, and return @J shows as skip.
    assertEquals("gs = mkCntgs(X), ls = mkCntls(T, Y, Z, W), CntGInv(gs), CntLInv(gs, ls, J) ⊦ [X := V; skip] " +
                 "(CntGInv(mkCntgs(X)) and CntLInv(mkCntgs(X), mkCntls(T, Y, Z, W), J))",
                 Prettyprint.xpp(spec.obligations.find(_.theoremname == "step-J-J").get.theoremseq).replaceAll("\\s+", " "))
    // The global reset# gets the obligation global-reset: its body must preserve the whole
    // invariant CntInv for any local states lsf and program counters pcf.
    assertEquals("gs = mkCntgs(X), CntInv(gs, lsf, pcf) ⊦ [X := e0] CntInv(mkCntgs(X), lsf, pcf)",
                 Prettyprint.xpp(spec.obligations.find(_.theoremname == "global-reset").get.theoremseq))
  }

  /**
   * Two calls of the same auxiliary get distinct inlined labels, R1_A* and R2_A*, and each of
   * their returns leads to the label after its own call.
   */
  @Test def auxiliaryOperationsMayBeCalledTwice(): Unit = {
    val spec = automaton("  procedures run#(); aux#(elem; ; elem);\n  state variables X;\n  local state variables Y;\n" +
      "  thread id T;\n  external labels I;\n  initial state X = e0;\n  declarations\n" +
      "    I: run#() { /*@ R1: @*/ aux#(Y; ; W); /*@ R2: @*/ aux#(Y; ; W); /*@ R3: @*/ return @I };\n" +
      "    auxiliary aux#(Z; ; W) { /*@ A1: @*/ W := Z; /*@ A2: @*/ return @toCaller };")
    val stepfs = names(spec.automatonstepspec.axiomlist).filter(_.startsWith("stepf-")).map(_.split("-").slice(1, 3).mkString("-"))
    assertTrue(stepfs.toString, stepfs.containsSlice(List("R1_A2-R2")) && stepfs.containsSlice(List("R2_A2-R3")))
  }

  // a step-wise loop whose body has no label runs the body in its test step and goes back to the loop
  @Test def stepwiseLoopWithoutLabelsRepeats(): Unit = {
    // The replacement puts the loop at S1, so S1-S1 is the repeat and S1-S2 the exit.
    val spec = automaton(counter.replace("/*@ S1: @*/ Y := Z;", "/*@ S1: @*/ while* ok(Y) do Y := Z;"))
    val stepfs = names(spec.automatonstepspec.axiomlist).filter(_.startsWith("stepf-")).map(_.split("-").slice(1, 3).mkString("-"))
    assertTrue(stepfs.toString, stepfs.containsSlice(List("S1-S1", "S1-S2")))
  }

  @Test def specialActionsLabelSteps(): Unit = {
    // Declares a constructor put with one parameter pv and a constant tick, which are read back in
    // declared order.
    val withput = counter.replace("  initial state", "  special actions put(pv : elem) | tick;\n  initial state")
    // Annotating S2 with put(Y) makes the step leaving S2 carry that action, with Y read as ls.Y.
    val spec = automaton(withput.replace("/*@ S2: @*/", "/*@ S2: put(Y) @*/"))
    assertEquals(List("put", "tick"), spec.specialActions.map(_.constructorop.opsym.name))
    val stepf = spec.automatonstepspec.axiomlist.find(_.theoremname.startsWith("stepf-S2-S3")).get
    assertTrue(Prettyprint.xpp(stepf.theoremseq).contains("pcstepf(gs, ls, S2, put(ls.Y)) = S3"))
    // an action may only name the state, the parameters and the variables bound around it
    fails(withput.replace("/*@ S2: @*/", "/*@ S2: put(W) @*/"), "contains undefined variables")
  }

  @Test def contractsGuardInvocationsAndObligeReturns(): Unit = {
    // Appends a precondition and a postcondition to set#.
    val spec = automaton(counter.replace("return @I };", "return @I } pre ok(Z) post ok(X);"))
    val pre = Prettyprint.xpp(spec.automatonstepspec.axiomlist.find(_.theoremname == "pre-def").get.theoremseq)
    // pre-def binds the argument Z to Z0 and aborts when ok(Z) is false, so the diamond holds only
    // where the precondition holds.
    assertTrue(pre, pre.contains("⟨Z := Z0; if ok(Z) then skip else abort⟩ true"))
    // The postcondition becomes post-S3, at the label before the return, with X read from the
    // global state gs.
    assertEquals("CntGInv(gs), CntLInv(gs, ls, S3) ⊦ ok(gs.X)",
                 Prettyprint.xpp(spec.obligations.find(_.theoremname == "post-S3").get.theoremseq))
  }

  /**
   * A second automaton Conc is made from counter with set# renamed put#; the refinement then
   * exports cnt and imports conc.
   */
  @Test def automatonRefinementIsBuilt(): Unit = {
    val put = Parse.parse_spec("automaton specification Conc using base\n" + counter.replace("set#", "put#") +
                               "end automaton specification", "conc",
                               List("base" -> base))
    // For both Cnt and Conc declares variables v<Name><Kind> of sort <Name><Kind> for the five
    // kinds, then f<Name>l and f<Name>p from tid to local states and program counters; for Cnt it
    // begins vCntGState : CntGState;.
    val vars = List("Cnt", "Conc").map(n => List("GState", "LState", "PC", "Action", "State").map(k => "v" + n + k + " : " + n + k + "; ")
      .mkString + "f" + n + "l : tid → " + n + "LState; f" + n + "p : tid → " + n + "PC;").mkString(" ")
    // The exported cnt gains a special action tick so that retput# may map to it.
    val specs = List("base" -> base, "cnt" -> automaton(counter.replace("  initial", "  special actions tick;\n  initial")), "conc" -> put)
    // the local abstraction names the labels of the pc, operations of the signature here; an action maps to one of several
    val ref = Parse.parse_spec("automaton refinement export cnt import conc\n  variables " + vars + " t : tid; z : elem;\n" +
      "  local abstraction relation S1, S2..S3: true;\n  action mapping invput#(t, z) : invset#(t, z);\n" +
      "    retput#(t) : retset#(t), tick;\n  axioms a1: ok(e0);\nend automaton refinement", "ref",
      specs).asInstanceOf[kiv.spec.AutomatonRefinement2]
    // The range S2..S3 is expanded against the label list, giving all three labels S1, S2, S3 in
    // one abstraction.
    assertEquals(List(List("S1", "S2", "S3")), ref.localabstractions.map(_._1.flatMap(_.matchedlabels(List("S1", "S2", "S3")))))
    val ren = ref.genaxiomlist.find(_.theoremname == "ren-retput#").get
    // An action mapping with two targets becomes a disjunction in its ren- axiom.
    assertEquals("⊦ ren(retput#(t), vCntGState, fCntl) = retset#(t) or ren(retput#(t), vCntGState, fCntl) = tick",
                 Prettyprint.xpp(ren.theoremseq).replaceAll("\\s+", " "))
    assertTrue(names(ref.obligations).containsSlice(List("abs-init", "step-absstep-I-S1-invput#-same", "step-absstep-I-S1-invput#-other")))
    assertEquals(List("abs-theorem"), names(ref.theoremsfromobligations))
    // printed, the refinement reads back as the same text
    val text = Prettyprint.xpp(ref)
    // The printed text, parsed again with the same specs, must print identically.
    assertEquals(text, Prettyprint.xpp(Parse.parse_spec(text, "ref", specs)))
  }

  /** Printed, an automaton specification with all its sections reads back as the same text. */
  @Test def printedAutomatonReadsBack(): Unit = {
    // Combines every section: special actions, an action annotation, a contract, an invariant over
    // a label range and a rely condition.
    val spec = automaton(counter.replace("  initial state", "  special actions put(pv : elem) | tick;\n  initial state")
      .replace("/*@ S2: @*/", "/*@ S2: put(Y) @*/").replace("return @I };", "return @I } pre ok(Z) post ok(X);") +
      "  invariants S2..S3: ok(Y);\n  rely condition X0 = X;")
    val text = Prettyprint.xpp(spec)
    // Checks layout as well: section keywords stand on their own line with their content indented
    // by two spaces.
    assertTrue(text, text.contains("thread id\n  T;") && text.contains("invariants\n  S2..S3: ok(Y);"))
    assertEquals(text, Prettyprint.xpp(Parse.parse_spec(text, "cnt", List("base" -> base))))
  }

  /**
   * Expects automaton(body) to throw a Parsererror or Typeerror whose text contains message; a
   * successful parse reaches fail, whose AssertionError neither case catches, and any other
   * exception errors the test.
   */
  private def fails(body: String, message: String): Unit =
    try { automaton(body); fail("no error for " + body) }
    catch { case e: Parsererror => assertTrue(e.toString, e.toString.contains(message))
            case e: Typeerror => assertTrue(e.toString, e.toString.contains(message)) }

  @Test def illegalAutomataAreRejected(): Unit = {
    // Each case breaks one rule of the counter text: no thread id, a body not ending in a return,
    // an invariant on the unknown label S7, and a rely condition over Z0, which is not a state
    // variable.
    fails(counter.replace("  thread id T;\n", ""), "needs a thread id")
    fails(counter.replace("; /*@ S3: @*/ return @I", ""), "Return missing")
    fails(counter + "  invariants S7: ok(Y);", "Illegal labels found")
    fails(counter + "  rely condition Z0 = X;", "rely condition should use state variables")
  }
}
