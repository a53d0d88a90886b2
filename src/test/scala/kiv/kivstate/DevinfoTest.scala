package kiv.kivstate

import java.io.File
import java.nio.file.Files

import kiv.communication._
import kiv.fileio.file
import kiv.project.{DevgraphFct, Devgraph, Specname}
import kiv.util.{Failure, GlobalOptions}
import org.junit.Assert._
import org.junit.{After, Before, Test}

/**
 * The state of a project in a temporary KIVHOME: the commands are applied to it as the windows
 * send them, and the answers to their dialogs are queued before.
 */
class DevinfoTest {
  private val home = Files.createTempDirectory("kivhome").toFile
  private val oldProjects = GlobalOptions.get_kiv_projects_directory()

  private def write(path : String, text : String) : Unit = {
    val f = new File(home, "projects/" + path)
    f.getParentFile.mkdirs()
    Files.writeString(f.toPath, text)
  }
  private def run(devinfo : Devinfo, coms : CosiCommand*) : Devinfo =
    coms.foldLeft(devinfo)((dev, com) => com(dev).asInstanceOf[Devinfo])
  private def answer(text : String) : Unit = TheCommandQueue.send(OwnchoiceDialogCommand[String](Some((text, "OK"))))
  private def fails(com : => Any) : Unit = try { com; fail("no failure") } catch { case Failure => }

  @Before def project() : Unit = {
    GlobalOptions.set_kiv_projects_directory(home + "/projects")
    write("projects", "numbers ?/p user\n")
    write("p/specs/nat/specification.utf8",
          "data specification\n  nat = zero | succ(pred : nat);\n  variables n, m : nat;\nend data specification\n")
    write("p/specs/natlem/specification.utf8", "enrich nat with\n  functions dbl : nat → nat;\n  variables n, m : nat;\n" +
          "  axioms\n    dbl-zero : dbl(zero) = zero;\n    dbl-succ : dbl(succ(n)) = succ(succ(dbl(n)));\nend enrich\n")
    file.cd("?/p")
    Devgraph.default_devgraph.copy(projectname = "p").save_devgraph_til_ok()
  }

  @After def leave() : Unit = {
    GlobalOptions.set_kiv_projects_directory(oldProjects)
    file.cd(System.getProperty("user.dir"))
  }

  /** Both specifications created from the project's menu (the files are there) and installed. */
  private def installed : Devinfo = {
    answer("nat")
    val dev = run(Devinfo.current_project_devinfo, CreateDataSpecificationCommand(Nil))
    answer("natlem")
    run(dev, EnrichSpecificationCommand(List(Specname("nat"))),
        InstallSpecificationsCommand(List(Specname("natlem"), Specname("nat"))))
  }

  @Test(timeout = 120000) def selectedProjectHasTheNameOfTheProjectsFile() : Unit = {
    file.cd(System.getProperty("user.dir"))
    answer("?/p")
    val Toplevel(Some(dev)) = SelectProjectCmd()(Toplevel(None))
    assertEquals("numbers", dev.projectname)
    assertEquals(Nil, dev.devinfodvg.devspecnames)
  }

  @Test(timeout = 120000) def specificationsInstallInTheOrderOfUseAndTheGraphIsSaved() : Unit = {
    val dev = installed
    assertEquals(List("nat", "natlem"), dev.devinfodvg.devinstalledspecs)
    assertEquals(List("nat"), dev.devinfodvg.devget_spec("natlem").specusing)
    assertEquals(dev.devinfodvg, DevgraphFct.load_devgraph_til_ok())
  }

  @Test(timeout = 120000) def theoremProvedBySimplifierIsSavedAndLoadsAgain() : Unit = {
    val dev0 = run(installed, WorkOnUnitCommand(Some(Specname("natlem"))))
    write("p/specs/natlem/sequents.utf8", "lemmas\n  succinj : succ(n) = succ(m) -> n = m;\n")
    val dev1 = run(dev0, LoadNewTheoremsCommand())
    fails(run(dev1, CloseCurrentUnitCommand()))
    fails(run(dev1, SaveUnitCommand(), EnterProvedStateCommand(List(Specname("natlem")))))
    val dev2 = run(dev1, BeginProofCommand("succinj"))
    assertEquals("⊦ succ(n) = succ(m) -> n = m", kiv.printer.Prettyprint.xpp(dev2.devinfoseq))
    // the axioms of nat are the simplifier rules of the enrichment, though nat was never opened
    val dev3 = run(dev2, ApplyRuleCommand("simplifier"))
    assertTrue(dev3.devinfoctree.prems.isEmpty)
    fails(run(dev3, CloseCurrentUnitCommand()))
    val dev4 = run(dev3, SaveUnitCommand(), CloseProofCommand(false), CloseCurrentUnitCommand())
    assertEquals(None, dev4.currentUnit)
    val dev5 = run(dev4, WorkOnUnitCommand(Some(Specname("natlem"))))
    assertTrue(dev5.devinfobase.thelemmas.find(_.lemmaname == "succinj").get.provedp)
    assertEquals(1, dev5.devinfobase.thelemmas.find(_.lemmaname == "succinj").get.useractions)
    assertTrue(dev5.devinfobase.load_lemma_proof_til_ok(None, "succinj")._1.prems.isEmpty)
    // every theorem is proved: the unit enters the proved state, and is not uninstalled in it
    val dev6 = run(dev5, EnterProvedStateCommand(List(Specname("natlem"))))
    assertTrue(dev6.devinfodvg.unit_provedp(Specname("natlem")))
    fails(run(dev6, UninstallUnitCommand(Specname("natlem"))))
    assertFalse(run(dev6, LeaveProvedStateCommand(List(Specname("natlem")))).devinfodvg.unit_provedp(Specname("natlem")))
  }

  /** Applied theorems of the unit leave closed premises: the proof has no goal left, and records them. */
  @Test(timeout = 120000) def localSimplifierRulesCloseAProofAndAreItsUsedTheorems() : Unit = {
    val dev0 = run(installed, WorkOnUnitCommand(Some(Specname("natlem"))))
    write("p/specs/natlem/sequents.utf8", "lemmas\n  dbl-one : dbl(succ(zero)) = succ(succ(zero));\n")
    val dev1 = run(dev0, LoadNewTheoremsCommand(), AddLocalSimplifierRulesCommand(Some(List("dbl-zero", "dbl-succ"))),
                   BeginProofCommand("dbl-one"), ApplyRuleCommand("simplifier"))
    assertEquals(Nogoalstate(false), dev1.devinfosysinfo.sysstate)
    val linfo = run(dev1, SaveUnitCommand(), CloseProofCommand(false)).devinfobase.thelemmas.find(_.lemmaname == "dbl-one").get
    assertTrue(linfo.provedp)
    assertEquals(Set("dbl-zero", "dbl-succ"), linfo.usedlemmas.toSet)
  }

  @Test(timeout = 120000) def savedOpenProofContinuesWithItsGoals() : Unit = {
    val dev0 = run(installed, WorkOnUnitCommand(Some(Specname("natlem"))))
    write("p/specs/natlem/sequents.utf8", "lemmas\n  split : n = zero or n = succ(pred(n));\n")
    val dev1 = run(dev0, LoadNewTheoremsCommand(), BeginProofCommand("split"), ApplyRuleCommand("simplifier"),
                   SaveUnitCommand(), CloseProofCommand(false), ContinueProofCommand("split"))
    assertEquals(List("not n = zero, not n = succ(pred(n)) ⊦"), dev1.devinfoctree.prems.map(kiv.printer.Prettyprint.xpp(_).trim))
    assertFalse(dev1.devinfobase.thelemmas.find(_.lemmaname == "split").get.provedp)
  }

  @Test(timeout = 120000) def goalsAreSwitchedBacktrackedAndPruned() : Unit = {
    val dev0 = run(installed, WorkOnUnitCommand(Some(Specname("natlem"))))
    write("p/specs/natlem/sequents.utf8", "lemmas\n  two : not succ(n) = zero and pred(succ(n)) = n;\n")
    val dev1 = run(dev0, LoadNewTheoremsCommand(), BeginProofCommand("two"), ApplyRuleCommand("conjunction right"),
                   SwitchGoalCommand(2))
    assertEquals("⊦ pred(succ(n)) = n", kiv.printer.Prettyprint.xpp(dev1.devinfoseq))
    val dev2 = run(dev1, ApplyRuleCommand("simplifier"))
    assertEquals((1, 1), (dev2.devinfoctree.prems.length, dev2.devinfosysinfo.sysopengoals))
    val dev3 = run(dev2, BacktrackCommand())
    assertEquals((2, 2), (dev3.devinfoctree.prems.length, dev3.devinfosysinfo.currentgoal))
    val dev4 = run(dev3, PruneTreeCommand(dev3.devinfosysinfo.treewindow, Some(kiv.proof.Treepath(Nil))))
    assertEquals(List("⊦ not succ(n) = zero and pred(succ(n)) = n"), dev4.devinfoctree.prems.map(kiv.printer.Prettyprint.xpp(_)))
  }

  @Test(timeout = 120000) def commandsOnUnitsInTheWrongStateFail() : Unit = {
    answer("nat")
    val dev = run(Devinfo.current_project_devinfo, CreateDataSpecificationCommand(Nil))
    fails(run(dev, WorkOnUnitCommand(Some(Specname("nat")))))
    val dev1 = run(dev, InstallUnitCommand(Specname("nat")))
    fails(run(dev1, InstallUnitCommand(Specname("nat"))))
    fails(run(dev1, WorkOnUnitCommand(Some(Specname("nat"))), ApplyRuleCommand("simplifier")))
  }

  @Test(timeout = 120000) def optionsOfTheDialogSetTheirSwitchesOnly() : Unit = {
    val dev = run(installed, WorkOnUnitCommand(Some(Specname("nat"))))
    val set = run(dev, OptionsCommand(List(Booloption("usesmt", true), Booloption("dontshowtreesp", true))))
    val opts = set.devinfosysinfo.sysoptions
    assertTrue(opts.usesmt && opts.dontshowtreesp && !opts.usebasicrulesp)
    assertEquals(opts.booloptions, run(set, OptionsCommand(List(Booloption("usesmt", true)))).devinfosysinfo.sysoptions.booloptions)
    assertFalse(run(set, OptionsCommand(List(Booloption("usesmt", false)))).devinfosysinfo.sysoptions.usesmt)
  }

  /** A project that cannot be loaded is reported (its question answered no), the next one is fixed. */
  @Test(timeout = 120000) def fixProjectsGoesOnPastAProjectThatCannotBeLoaded() : Unit = {
    val out = new java.io.ByteArrayOutputStream
    kiv.gui.DialogFct.currentwindow = ""
    Console.withIn(new java.io.StringReader("")) { Console.withOut(out) { Devinfo.FixProjects(List("?/absent", "?/p")) } }
    val printed = out.toString
    assertTrue(printed, printed.contains("Could not fix project ?/absent") && printed.contains("Fixing project ?/p"))
  }
}
