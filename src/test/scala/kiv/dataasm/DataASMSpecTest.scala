/*
 * Parses data ASM specifications, refinements, renamings, reductions and reduced data ASMs over a
 * small base and checks the structures the parser builds. asm wraps a body into the machine
 * Counter with four fixed procedure signatures, and the refinement's machines A and C come from
 * one template. Two helpers are shared: fails expects a parser or type error whose text holds a
 * given phrase, and readsBack expects printing, parsing and printing again to give the same text.
 */
package kiv.dataasm

import kiv.parser.Parse
import kiv.prog.{Atomic, AuxiliaryOperation0, InitializationOperation, InternalOperation1}
import kiv.spec._
import kiv.spec.DataASMOptions.{GhostMovers, GuaranteedTermination}
import kiv.util.{Parsererror, Typeerror}
import org.junit.Assert._
import org.junit.Test

class DataASMSpecTest {
  /**
   * Parsed once on first use; its variables X, Y, Z and T serve as state, parameters and thread id
   * in the texts below.
   */
  private lazy val base = Parse.parse_spec("specification\n  sorts elem;\n  constants e0 : elem;\n  predicates ok : elem;\n" +
    "  variables X, Y, Z, T : elem;\nend specification", "base", Nil)

  /**
   * Every body is framed with the same four procedure signatures, so a body declares only the
   * operations it uses.
   */
  private def asm(body: String): DataASMSpec7 =
    Parse.parse_spec("data asm specification Counter using base\n  procedures init#(); set#(elem); rec#(); aux#(elem);\n" + body +
      "\nend data asm specification", "counter", List("base" -> base)).asInstanceOf[DataASMSpec7]

  /**
   * The initialization operation that most bodies include; wrongSpecificationsAreRejected shows a
   * machine without one is rejected.
   */
  private val init = "    initialization true init#() { X := e0 };\n"

  @Test def sequentialDataASMIsBuilt(): Unit = {
    val spec = asm("  state variables X;\n  invariants inv: ok(X);\n  declarations\n" + init +
      "    set#(Y) { /*@ l1: @*/ X := Y } pre ok(Y) post X = Y;\n  assertions l1: assert invariant ok(X);\n  axioms ax: ok(e0);")
    assertEquals("counter", spec.specname)
    assertEquals(List("X"), spec.state.map(_.xovsym.name))
    assertEquals("init#", spec.initproc.proc.procsym.name)
    // This match throws a MatchError unless the type is sequential, with exactly one invariant and
    // an empty second list.
    val SequentialDataASM(List(inv), Nil, _, _) = spec.dataasmtype
    assertEquals("inv", inv.name)
    // Declarations keep text order: init#, then set#, which has no kind keyword and counts as an
    // interface operation.
    val List(initdecl, setdecl) = spec.rawdecllist
    assertTrue(initdecl.decltype.isInstanceOf[InitializationOperation] && setdecl.isInterface)
    assertEquals("X = Y", kiv.printer.Prettyprint.xpp(setdecl.post))
    assertEquals(List("ax"), spec.axiomlist.map(_.theoremname))
    // The assertions section gives one label range starting at l1, and the annotation at l1
    // carries that assertion.
    assertEquals(List(List("l1")), spec.labassertions.map(_.labelrangelist.map(_.fromlabel)))
    assertTrue(spec.annotations.exists(a => a.label == "l1" && a.assertions.nonEmpty))
  }

  /**
   * Covers a final concurrent machine with options, ghost state, lock freedom, two atomic guards,
   * an ownership hierarchy, invariant expressions, crash and sync predicates, and recovery,
   * internal and auxiliary operations.
   */
  @Test def concurrentTypeOptionsAndCrash(): Unit = {
    val spec = asm("  data asm options guaranteed termination, ghost state movers (Y);\n  state variables X;\n" +
      "  ghost state variables Y;\n  thread id T;\n  final concurrent\n  invariants i1: ok(X);\n  lock freedom ok(X);\n" +
      "  atomic guards ok(X), true;\n  ownership hierarchy X owned by T;\n  invariant expressions ok(Z);\n" +
      "  crash predicate ok(X) restricted by true;\n  sync predicate ok(X);\n  declarations\n" + init +
      "    recovery true rec#() { skip };\n    internal runs when ok(X) set#(Y) { X := Y };\n" +
      "    auxiliary without invariants aux#(Y) { X := Y };")
    val ty = spec.dataasmtype.asInstanceOf[ConcurrentDataASM]
    assertTrue(ty.isFinal && ty.terminationCriterion.isInstanceOf[LockFreedom] && ty.atomicguards.length == 2)
    // X owned by T becomes one entry whose guarded state is the state list and whose owner's free
    // variables are the thread id.
    assertEquals(List((spec.state, spec.threadid.toList)), ty.exprownershiphierarchy.map(o => (List(o.guardedstate), o.owner.free)))
    // The invariant expression ok(Z) is quantified over its free variable Z.
    assertEquals(List(List("Z")), ty.invariantexpressions.map(_.quantified.map(_.xovsym.name)))
    assertEquals(List(GuaranteedTermination, GhostMovers(spec.ghoststate)), spec.options)
    assertEquals(List("T"), spec.threadid.toList.map(_.xovsym.name))
    // The crash predicate's restriction gives a crash domain, and the recovery operation rec# is
    // found by name.
    assertTrue(spec.crash.crashdomain.isDefined && !spec.crash.introducingsynced)
    assertEquals(Some("rec#"), spec.crash.recoveryproc.map(_.proc.procsym.name))
    // Declarations are indexed in text order: 0 is init#, 1 rec#, 2 set#, 3 aux#.
    assertTrue(spec.rawdecllist(2).decltype.isInstanceOf[InternalOperation1])
    assertEquals(AuxiliaryOperation0(false, Nil, None), spec.rawdecllist(3).decltype)
  }

  /**
   * Base plus two machines from one template: A with state X and C with state Z, each with an init
   * and a set operation named by its prefix, such as Ainit# and Aset#. The keys are the lowercase
   * names a and c that the refinement text uses.
   */
  private lazy val refspecs = {
    def machine(m: String, x: String) = m.toLowerCase -> Parse.parse_spec("data asm specification " + m + " using base\n  procedures " +
      m + "init#(); " + m + "set#(elem);\n  state variables " + x + ";\n  declarations\n    initialization true " + m + "init#() { " +
      x + " := e0 };\n    " + m + "set#(Y) { " + x + " := Y };\nend data asm specification", m.toLowerCase, List("base" -> base))
    List("base" -> base, machine("A", "X"), machine("C", "Z"))
  }

  /**
   * Only the procedure mapping varies; the abstraction relation ties the abstract X to the
   * concrete Z.
   */
  private def refinement(mapping: String): Spec =
    Parse.parse_spec("data asm refinement a refined by c using base\n  variables X, Z : elem;\n  procedure mapping\n" + mapping +
      "\n  abstraction relation X = Z;\nend data asm refinement", "ref", refspecs)

  @Test def refinementGivesProofObligations(): Unit = {
    val spec = refinement("    Cinit# implements Ainit#;\n    Cset# implements Aset#;").asInstanceOf[DataASMRefinementSpec6]
    assertEquals(List("Cinit#", "Cset#"), spec.procmapping.map(_.concreteProc.procsym.name))
    // Mapping the inits gives the obligation initialization, and the other mapped operation gives
    // one refine- obligation.
    assertEquals(List("initialization", "refine-Cset#"), spec.obligations.map(_.theoremname))
    // a program mapping: the abstract program assigns the state, made static in the obligations
    val prog = refinement("    Cinit# implements Ainit#;\n    Cset# implements { X := e0 };").asInstanceOf[DataASMRefinementSpec6]
    // A program mapping yields an eq-preserved- obligation instead, in which the abstract state X
    // appears as the static x.
    assertEquals("x = X0 ⊦ ⦉x := e0⦊ (X0 = x; default: false)",
                 kiv.printer.Prettyprint.xpp(prog.obligations.find(_.theoremname == "eq-preserved-Cset#").get.theoremseq))
    // realizes is not accepted where implements is expected, and linearization points given next
    // to an operation mapping are rejected.
    fails(refinement("    Cset# realizes Aset#;"), "expected \"implements\"")
    fails(refinement("    Cset# implements Aset# linearization points l1: true readonly;"), "incompatible with defined linearization points")
  }

  @Test def renamingRenamesMachineAndState(): Unit = {
    val specs = List("base" -> base, "counter" -> asm("  state variables X;\n  declarations\n" + init))
    def rename(ren: String) = Parse.parse_spec("rename counter by\n  " + ren + "\nend rename", "other", specs)
    // Counter(X) → Other(X1) renames the machine and, position by position, its state variables.
    val renamed = rename("Counter(X) \u2192 Other(X1);").asInstanceOf[DataASMRenamingSpec].renamedASM
    assertEquals(("Other", List("X1")), (renamed.name.name, renamed.state.map(_.xovsym.name)))
    // The left side must list the machine's state variables, and Y is not one.
    fails(rename("Counter(Y) \u2192 Other(X1);"), "Y is no state variable")
  }

  /**
   * body is by-name, so the parse runs inside the try and its errors are caught; fail's
   * AssertionError matches neither case and passes through.
   */
  private def fails(body: => Any, message: String): Unit =
    try { body; fail("no error, expected " + message) }
    catch { case e: Parsererror => assertTrue(e.toString, e.toString.contains(message))
            case e: Typeerror => assertTrue(e.toString, e.toString.contains(message)) }

  /**
   * Returns the spec list with counter parsed from asmbody, together with the reduction of counter
   * described by reductions, registered as red.
   */
  private def reduction(asmbody: String, reductions: String): (List[(String, Spec)], Spec) = {
    val specs = List("base" -> base, "counter" -> asm(asmbody))
    (specs, Parse.parse_spec("data asm reduction using counter\n" + reductions + "\nend data asm reduction", "red", specs))
  }

  /**
   * Parses the reduced machine Counter2 over red, which is appended to the specs so that the text
   * can name it.
   */
  private def reduced(specs: List[(String, Spec)], red: Spec, body: String): Spec =
    Parse.parse_spec("reduced data asm Counter2 using red\n" + body + "\nend reduced data asm", "counter2", specs :+ ("red" -> red))

  /**
   * A concurrent, non-final machine used for the reductions; replacing concurrent with sequential
   * in it gives the failing case.
   */
  private val concurrent = "  state variables X;\n  thread id T;\n  concurrent\n  declarations\n" + init + "    set#(Y) { X := Y };"

  @Test def reducedDataASMIsBuilt(): Unit = {
    val (specs, red) = reduction(concurrent, "  both mover set#;")
    val spec = reduced(specs, red, "  variables Z : elem;\n  concurrent\n  contracts set# pre ok(Z);").asInstanceOf[ReducedDataASMSpec]
    val setdecl = spec.reduceddataasm.rawdecllist.find(_.declname == "set#").get
    // A both-mover operation's program becomes atomic in the reduced machine, and the contract
    // adds ok(Z) as its precondition.
    assertTrue(setdecl.declprocdecl.prog.isInstanceOf[Atomic])
    assertEquals("ok(Z)", kiv.printer.Prettyprint.xpp(setdecl.pre))
    // Contracts may name only interface or auxiliary operations, and a reduction needs a non-final
    // concurrent machine.
    fails(reduced(specs, red, "  contracts initialization true set#;"), "interface or auxiliary operation")
    fails(reduction(concurrent.replace("concurrent", "sequential"), "  both mover set#;"), "non-final concurrent")
  }

  private def readsBack(spec: Spec, name: String, specs: List[(String, Spec)]): Unit = {
    val text = kiv.printer.Prettyprint.xpp(spec)
    assertEquals(text, kiv.printer.Prettyprint.xpp(Parse.parse_spec(text, name, specs)))
  }

  /** Printed, a data ASM, a refinement, a renaming, a reduction and a reduced data ASM read back as the same text. */
  @Test def printedSpecificationsReadBack(): Unit = {
    // The fullest data ASM of these tests: options, ghost state, ownership, crash, assertions and
    // four kinds of operations all appear in one text.
    readsBack(asm("  data asm options ghost state movers (Y);\n  state variables X;\n  ghost state variables Y;\n  thread id T;\n" +
      "  final concurrent\n  invariants i1: ok(X);\n  lock freedom ok(X);\n  ownership hierarchy X owned by T;\n" +
      "  crash predicate ok(X) restricted by true;\n  declarations\n" + init + "    recovery true rec#() { skip };\n" +
      "    set#(Y) { /*@ l1: @*/ X := Y } pre ok(Y) post X = Y;\n    auxiliary without invariants aux#(Y) { X := Y };\n" +
      "  assertions l1: assert invariant ok(X);"), "counter", List("base" -> base))
    readsBack(refinement("    Cinit# implements Ainit#;\n    Cset# implements Aset#;"), "ref", refspecs)
    val specs = List("base" -> base, "counter" -> asm("  state variables X;\n  declarations\n" + init))
    readsBack(Parse.parse_spec("rename counter by\n  Counter(X) \u2192 Other(X1);\nend rename", "other", specs), "other", specs)
    // This reduction also inlines calls, so both of its sections must survive printing.
    val (redspecs, red) = reduction(concurrent, "  inline calls set#;\n  both mover set#;")
    readsBack(red, "red", redspecs)
    readsBack(reduced(redspecs, red, "  variables Z : elem;\n  concurrent\n  keep labels invariants;\n  contracts set# pre ok(Z);"),
              "counter2", redspecs :+ ("red" -> red))
  }

  @Test def wrongSpecificationsAreRejected(): Unit = {
    // Each text breaks one rule: no initialization, an idle predicate on a sequential machine,
    // deadlock and lock freedom together, an owned expression that is not one state variable, and
    // a rely clause in an initialization's contract.
    fails(asm("  state variables X;\n  declarations\n    set#(Y) { X := Y };"), "exactly one initialization")
    fails(asm("  state variables X;\n  sequential idle predicate ok(X);\n  declarations\n" + init), "sequential data ASM has no idle")
    fails(asm("  concurrent deadlock freedom true; lock freedom true;\n  declarations\n" + init), "not both")
    fails(asm("  state variables X;\n  concurrent ownership hierarchy e0 owned by e0;\n  declarations\n" + init), "exactly one state variable")
    fails(asm("  declarations\n    initialization true init#() { X := e0 } pre true rely true;"), "expected pre, guarantee or post")
  }
}
