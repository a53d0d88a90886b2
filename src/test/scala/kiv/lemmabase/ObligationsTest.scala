/*
 * Builds a throwaway project on disk under a temporary home: a base specification, two data ASM
 * machines A and C from one template, and a refinement ref of a by c. The Before step points the
 * global projects directory and the working directory at it, and After restores both. Each test
 * installs all four units and reads the names and types of the theorems in ref's base. The
 * expected list holds exactly initialization and refine-Cset#, in that order, whether the base is
 * built from scratch or was saved empty first.
 */
package kiv.lemmabase

import java.io.File
import java.nio.file.Files

import kiv.fileio.file
import kiv.kivstate.Devinfo
import kiv.parser.Parse
import kiv.project.{Devgraph, Devspec, Specname, Unitcreated}
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{After, Before, Test}

/** The proof obligations of a data ASM refinement enter the theorem base of its unit. */
class ObligationsTest {
  /**
   * JUnit 4 makes a new instance for each test, so each test gets its own home directory.
   */
  private val home = Files.createTempDirectory("kivhome").toFile
  /**
   * Read when the instance is built, before project() changes it, so leave() can put the old value
   * back.
   */
  private val oldProjects = GlobalOptions.get_kiv_projects_directory()

  /**
   * Paths are relative to home/projects, and the parent folders are made first because
   * Files.writeString does not create them.
   */
  private def write(path : String, text : String) : Unit = {
    val f = new File(home, "projects/" + path)
    f.getParentFile.mkdirs()
    Files.writeString(f.toPath, text)
  }
  /**
   * m names the machine, its procedures and its folder, in lower case; for m = "A" this writes
   * specs/a with Ainit# and Aset# over state variable x.
   */
  private def machine(m : String, x : String) : Unit =
    write("p/specs/" + m.toLowerCase + "/specification.utf8", "data asm specification " + m + " using base\n  procedures " + m +
          "init#(); " + m + "set#(elem);\n  state variables " + x + ";\n  declarations\n    initialization true " + m + "init#() { " +
          x + " := e0 };\n    " + m + "set#(Y) { " + x + " := Y };\nend data asm specification\n")

  @Before def project() : Unit = {
    GlobalOptions.set_kiv_projects_directory(home + "/projects")
    // Registers project p under the same ?/p path that file.cd later switches to.
    write("projects", "p ?/p user\n")
    write("p/specs/base/specification.utf8",
          "specification\n  sorts elem;\n  constants e0 : elem;\n  variables X, Y, Z : elem;\nend specification\n")
    machine("A", "X")
    machine("C", "Z")
    write("p/specs/ref/specification.utf8", "data asm refinement a refined by c using base\n  variables X, Z : elem;\n" +
          "  procedure mapping\n    Cinit# implements Ainit#;\n    Cset# implements Aset#;\n  abstraction relation X = Z;\n" +
          "end data asm refinement\n")
    file.cd("?/p")
    // The listed uses must match the specifications: ref uses a, c and base, and both machines use
    // base. Every unit starts as Unitcreated.
    Devgraph("p", List("base" -> Nil, "a" -> List("base"), "c" -> List("base"), "ref" -> List("a", "c", "base"))
               .map { case (n, used) => Devspec(n, used, Unitcreated, None, "") }, Nil).save_devgraph_til_ok()
  }

  @After def leave() : Unit = {
    GlobalOptions.set_kiv_projects_directory(oldProjects)
    file.cd(System.getProperty("user.dir"))
  }

  /**
   * Folds InstallUnit over the units in the listed order, so each unit is installed after those it
   * uses.
   */
  private def installed : Devinfo =
    List("base", "a", "c", "ref").foldLeft(Devinfo.current_project_devinfo)((dev, n) => dev.InstallUnit(Specname(n)))
  private def obligations(dev : Devinfo) : List[(String, Lemmatype)] =
    // Only the name and type of each theorem are kept for comparison.
    dev.WorkOnUnit(Some(Specname("ref"))).get_unitinfo.unitinfobase.thelemmas.map(l => (l.lemmaname, l.lemmatype))
  private val expected = List(("initialization", Obligationlemma), ("refine-Cset#", Obligationlemma))

  @Test(timeout = 120000) def obligationsAreInTheBaseOnceAndCanBeProved() : Unit = {
    val dev = installed
    assertEquals(expected, obligations(dev))
    // The expected goal has the abstraction relation x = z on the left and the concrete call Cset#
    // around the abstract Aset# on the right.
    val proof = dev.WorkOnUnit(Some(Specname("ref"))).BeginProof("refine-Cset#")
    assertEquals("true, x = z ⊦ ⦉Cset#(Y)⦊ (⟨Aset#(Y)⟩ (x = z; default: false); default: false)",
                 kiv.printer.Prettyprint.xpp(proof.devinfoseq))
    // loaded again, the saved base already holds them
    assertEquals(expected, obligations(dev))
  }

  @Test(timeout = 120000) def missingObligationsAreAddedToAnExistingBase() : Unit = {
    val dev = installed
    // mkdirhier creates ref's lemma directory before an empty base is saved into it, so the
    // obligations must be added to a base that already exists.
    val dir = dev.unitlemmadir(Specname("ref"))
    kiv.gui.file.mkdirhier(dir)
    Lemmabase.default_lemmabase.copy(lemmadir = dir).save_lemmabase(dir)
    assertEquals(expected, obligations(dev))
  }

  /** An export condition of an instantiation has no name: it is numbered after "vc". */
  @Test def exportConditionOfAnInstantiationIsAnObligation() : Unit = {
    val nat = Parse.parse_spec("data specification\n  nat = zero | succ(pred : nat);\n  variables n : nat;\nend data specification\n", "nat", Nil)
    val elem = Parse.parse_spec("specification\n  sorts elem;\n  constants d : elem;\n  variables a : elem;\n  axioms dax : d = d;\n" +
                                "end specification\n", "elem", Nil)
    val list = Parse.parse_spec("generic specification\n  parameter elem\n  target\n  sorts list;\n  constants nil : list;\n" +
                                "end generic specification\n", "list", List("elem" -> elem))
    val inst = Parse.parse_spec("instantiate elem < list with nat by\n  elem → nat; d → succ(zero); a → n\nend instantiate\n", "natlist",
                                List("nat" -> nat, "elem" -> elem, "list" -> list))
    // The pattern List(vc) throws a MatchError unless exactly one missing obligation comes back.
    val List(vc) = inst.get_missing_obligation_linfos_spec(Lemmabase.default_lemmabase, Nil)
    // With d mapped to succ(zero), axiom dax d = d becomes the obligation succ(zero) = succ(zero),
    // which is numbered vc01.
    assertEquals(("vc01", Obligationlemma, "⊦ succ(zero) = succ(zero)"), (vc.lemmaname, vc.lemmatype, kiv.printer.Prettyprint.xpp(vc.thelemma)))
  }
}
