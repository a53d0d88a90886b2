package kiv.kivstate

import java.io.File
import java.nio.file.Files

import kiv.communication._
import kiv.fileio.file
import kiv.project.{DevgraphFct, Devgraph, Devmod, Devspec, Modulename, Specname, Unitcreated}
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

  /** natlem opened with these theorems of its sequents file loaded. */
  private def natlemWith(lemmas : String*) : Devinfo = {
    val dev = run(installed, WorkOnUnitCommand(Some(Specname("natlem"))))
    write("p/specs/natlem/sequents.utf8", lemmas.mkString("lemmas\n  ", ";\n  ", ";\n"))
    run(dev, LoadNewTheoremsCommand())
  }

  private val succinj = "succinj : succ(n) = succ(m) -> n = m"
  private val elimpred = "elimpred : not n = zero -> (m = pred(n) <-> n = succ(m))"

  /** natlem with succinj proved by the simplifier and saved. */
  private def succinjProved : Devinfo =
    run(natlemWith(succinj), BeginProofCommand("succinj"), ApplyRuleCommand("simplifier"), SaveUnitCommand(), CloseProofCommand(false))

  /** The specification file of the unit. */
  private def spectext(name : String) : String = file.read_file_into_string(home + "/projects/p/specs/" + name + "/specification.utf8")

  /** The files that Reduce Data ASM, Build Reduced Data ASM and Rename Data ASM write install as they are. */
  @Test(timeout = 120000) def dataASMTemplatesInstall() : Unit = {
    write("p/specs/counter/specification.utf8", "data asm specification Counter using nat\n  procedures init#();\n" +
          "  state variables n;\n  thread id m;\n  concurrent\n  declarations\n    initialization true init#() { n := zero };\nend data asm specification\n")
    val inst = installed
    answer("counter")
    val dev0 = run(inst, CreateDataASMSpecificationCommand(List(Specname("nat"))), InstallUnitCommand(Specname("counter")))
    answer("red")
    val dev1 = run(dev0, ReduceDataASMCommand(Specname("counter")), InstallUnitCommand(Specname("red")))
    answer("counter2")
    answer("other")
    val dev2 = run(dev1, CreateReducedDataASMSpecificationCommand(Specname("red")), InstallUnitCommand(Specname("counter2")),
                   CreateASMRenamingSpecificationCommand(Specname("counter")), InstallUnitCommand(Specname("other")))
    assertEquals(List("counter", "red", "counter2", "other").map(n => n -> true),
                 List("counter", "red", "counter2", "other").map(n => n -> dev2.devinfodvg.devget_spec(n).specstatus.unitinstalledp))
    assertEquals("rename counter by\n  Counter \u2192 other;\nend rename\n", spectext("other"))
  }

  /** The data ASMs and the refinement that Create Data ASM and Create ASM Refinement write install as they are. */
  @Test(timeout = 120000) def dataASMAndRefinementTemplatesInstall() : Unit = {
    val inst = installed
    answer("counter")
    answer("ccount")
    answer("ref")
    val dev = run(inst, CreateDataASMSpecificationCommand(List(Specname("nat"))), CreateDataASMSpecificationCommand(List(Specname("nat"))),
                  InstallSpecificationsCommand(List(Specname("counter"), Specname("ccount"))),
                  CreateASMRefinementSpecificationCommand(List(Specname("counter"), Specname("ccount"))), InstallUnitCommand(Specname("ref")))
    assertTrue(dev.devinfodvg.devget_spec("ref").specspec.get.dataasmrefinementspecp)
  }

  /** The HTML pages go into html/ beside the index that links them. */
  @Test(timeout = 120000) def exportedPagesAreInTheHtmlFolderAndLinked() : Unit = {
    run(installed, ExportProjectHTMLCommand(false, false, false, false))
    val dir = new File(home, "projects/p/html")
    val index = Files.readString(new File(dir, "index.html").toPath)
    for (page <- List("nat.html", "natlem.html")) assertTrue(index.contains("href=\"" + page + "\"") && new File(dir, page).isFile)
  }

  /** Leave Proved State without units lets the user choose among the proved units. */
  @Test(timeout = 120000) def leaveProvedStateWithoutUnitsAsksForThem() : Unit = {
    val dev = run(installed, EnterProvedStateCommand(List(Specname("nat"))))
    TheCommandQueue.send(MoreChoicesDialogCommand(Some((List(("nat", 0)), "OK"))))
    assertFalse(run(dev, LeaveProvedStateCommand(Nil)).devinfodvg.unit_provedp(Specname("nat")))
  }

  /** A unit that Make Library made a library unit (its folder left in the project) is unmade. */
  @Test(timeout = 120000) def unitMadeALibraryIsUnmade() : Unit = {
    write("projects", "numbers ?/p user\nlib ?/lib user\n")
    val dev = installed
    new File(home, "projects/lib").mkdirs()
    file.cd("?/lib")
    dev.devinfodvg.copy(projectname = "lib").save_devgraph_til_ok()
    file.cd("?/p")
    TheCommandQueue.send(MoreChoicesDialogCommand(Some((List(("nat", 0)), "OK"))))
    TheCommandQueue.send(OnechoiceDialogCommand(Some((("lib", 0), "OK"))))
    val made = run(dev, makeLibraryCommand())
    assertEquals("lib", made.devinfodvg.devget_spec("nat").libname)
    TheCommandQueue.send(MoreChoicesDialogCommand(Some((List(("nat (lib)", 0)), "OK"))))
    assertEquals("", run(made, unmakeLibraryCommand()).devinfodvg.devget_spec("nat").libname)
  }

  /** Change Project Name renames the project's entry of the projects file: it is no other project. */
  @Test(timeout = 120000) def changedProjectNameIsInTheProjectsFile() : Unit = {
    write("projects", "numbers ?/p user\nlib ?/lib user\n")
    answer("nums")
    val dev = run(Devinfo.current_project_devinfo, ChangeProjectnameCommand())
    assertEquals(List("nums ?/p user", "lib ?/lib user"), file.read_lines_from_file(home + "/projects/projects"))
    assertEquals(List("nums", "lib"), dev.devinfoprojects.map(_.name))
  }

  /** Show/Hide of a hidden unit shows it again. */
  @Test(timeout = 120000) def showHideOfAHiddenUnitShowsIt() : Unit = {
    val hidden = new File(home, "projects/p/devgraph.hidden").getPath
    val dev = run(installed, HideUnitCommand(Specname("nat")), HideUnitCommand(Specname("natlem")))
    assertEquals(List("nat", "natlem"), file.read_lines_from_file(hidden))
    run(dev, HideUnitCommand(Specname("nat")))
    assertEquals(List("natlem"), file.read_lines_from_file(hidden))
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
    val dev1 = natlemWith(succinj)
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
    val (tree, proofinfo) = dev5.devinfobase.load_lemma_proof_til_ok(None, "succinj")
    assertTrue(tree.prems.isEmpty)
    // the saved proof keeps the simplifier rules that its steps used
    assertEquals(List("⊦ succ(n0) = succ(n1) <-> n0 = n1"), proofinfo.simpseqs_of_proofinfo.map(kiv.printer.Prettyprint.xpp(_)))
    // every theorem is proved: the unit enters the proved state, and is not uninstalled in it
    val dev6 = run(dev5, EnterProvedStateCommand(List(Specname("natlem"))))
    assertTrue(dev6.devinfodvg.unit_provedp(Specname("natlem")))
    fails(run(dev6, UninstallUnitCommand(Specname("natlem"))))
    assertFalse(run(dev6, LeaveProvedStateCommand(List(Specname("natlem")))).devinfodvg.unit_provedp(Specname("natlem")))
  }

  /** Applied theorems of the unit leave closed premises: the proof has no goal left, and records them. */
  @Test(timeout = 120000) def localSimplifierRulesCloseAProofAndAreItsUsedTheorems() : Unit = {
    val dev1 = run(natlemWith("dbl-one : dbl(succ(zero)) = succ(succ(zero))"), AddLocalSimplifierRulesCommand(Some(List("dbl-zero", "dbl-succ"))),
                   BeginProofCommand("dbl-one"), ApplyRuleCommand("simplifier"))
    assertEquals(Nogoalstate(false), dev1.devinfosysinfo.sysstate)
    val linfo = run(dev1, SaveUnitCommand(), CloseProofCommand(false)).devinfobase.thelemmas.find(_.lemmaname == "dbl-one").get
    assertTrue(linfo.provedp)
    assertEquals(Set("dbl-zero", "dbl-succ"), linfo.usedlemmas.toSet)
  }

  @Test(timeout = 120000) def savedOpenProofContinuesWithItsGoals() : Unit = {
    val dev1 = run(natlemWith("split : n = zero or n = succ(pred(n))"), BeginProofCommand("split"), ApplyRuleCommand("simplifier"),
                   SaveUnitCommand(), CloseProofCommand(false), ContinueProofCommand("split"))
    assertEquals(List("not n = zero, not n = succ(pred(n)) ⊦"), dev1.devinfoctree.prems.map(kiv.printer.Prettyprint.xpp(_).trim))
    assertFalse(dev1.devinfobase.thelemmas.find(_.lemmaname == "split").get.provedp)
  }

  @Test(timeout = 120000) def goalsAreSwitchedBacktrackedAndPruned() : Unit = {
    val dev1 = run(natlemWith("two : not succ(n) = zero and pred(succ(n)) = n"), BeginProofCommand("two"), ApplyRuleCommand("conjunction right"))
                 .SwitchGoal(2)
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

  /**
   * A module (which has no axioms, so no theorem file yet) is opened with its obligations and its theorem base saved
   * (nothing left to save); its obligation is proved with call right and the steps through the body call right leaves.
   */
  @Test(timeout = 120000) def moduleIsOpenedAndItsTheoremsSaved() : Unit = {
    write("p/specs/exp/specification.utf8", "specification\n  sorts elem;\n  constants e0 : elem;\n" +
          "  functions f : elem → elem;\nend specification\n")
    write("p/specs/imp/specification.utf8", "specification\n  sorts num;\n  constants z : num;\n  variables m, n : num;\nend specification\n")
    write("p/mods/m/module.utf8", "module export exp import imp\n  procedures f#(num; ; num);\n  variables k : num;\nby mapping\n" +
          "  elem → num;\n  e0 → z;\n  f → f#;\ndeclarations\n  f#(m; ; n) { n := m; n := n };\nend module\n")
    Devgraph.default_devgraph.copy(projectname = "p", devmodlist = List(Devmod("m", "", "", Unitcreated, None, "")),
      devspeclist = List("exp", "imp").map(Devspec(_, Nil, Unitcreated, None, ""))).save_devgraph_til_ok()
    val dev = run(Devinfo.current_project_devinfo,
                  InstallSpecificationsCommand(List(Specname("exp"), Specname("imp"), Modulename("m"))),
                  WorkOnUnitCommand(Some(Modulename("m"))))
    assertEquals(Some(Modulename("m")), dev.currentUnit)
    assertTrue(dev.can_discard_unit(Modulename("m")))
    assertTrue(new File(home, "projects/p/mods/m/proofs/Base").exists)
    // its proof obligation (the termination of f#) is in its base
    assertEquals(List("term-f"), dev.get_unitinfo.unitinfobase.thelemmas.map(_.lemmaname))
    val body = run(dev, BeginProofCommand("term-f"), ApplyRuleCommand("call right"), ApplyRuleCommand("simplifier"))
    assertEquals("m = k0, n = k1 ⊦ ⟨n := m; n := n⟩ (true; default: false)", kiv.printer.Prettyprint.xpp(body.devinfoseq))
    // assign right executes the statements of the body one after the other
    val proved = run(body, ApplyRuleCommand("assign right"), ApplyRuleCommand("assign right"), ApplyRuleCommand("simplifier"))
    assertTrue(proved.devinfoctree.prems.isEmpty)
    val dev2 = run(proved, SaveUnitCommand(), CloseProofCommand(false), EnterProvedStateCommand(List(Modulename("m"))))
    assertTrue(dev2.devinfodvg.unit_provedp(Modulename("m")))
  }

  /** Create Module writes the module's head with the export and import chosen; the module installs from it. */
  @Test(timeout = 120000) def createdModuleInstallsWithItsExportAndImport() : Unit = {
    val dev0 = installed
    answer("m")
    TheCommandQueue.send(OnechoiceDialogCommand(Some((("nat", 0), "OK"))))
    TheCommandQueue.send(OnechoiceDialogCommand(Some((("natlem", 1), "OK"))))
    val dev = run(dev0, CreateModuleCommand(), InstallUnitCommand(Modulename("m")))
    val du = dev.devinfodvg.get_devunit(Modulename("m"))
    assertEquals((List("nat", "natlem"), true), (du.unit_get_used_units, du.unitstatus.unitinstalledp))
  }

  /**
   * The operation hierarchy of the unit: each defined operation that it sees (pred of the used nat too) with the
   * defined ones that its definition calls.
   */
  @Test(timeout = 120000) def definedOperationsOfTheUnitNameTheOnesTheyCall() : Unit = {
    val (uses, users) = run(installed, WorkOnUnitCommand(Some(Specname("natlem")))).devinfosysinfo.sysdatas.defophierarchy
    assertEquals(Map("dbl" -> Set("dbl"), "pred" -> Set()), uses.map { case (op, ops) => (op.pprint, ops.map(_.pprint).toSet) }.toMap)
    assertEquals(Map("dbl" -> Set("dbl"), "pred" -> Set()), users.map { case (op, ops) => (op.pprint, ops.map(_.pprint).toSet) }.toMap)
  }

  /** An installed specification has its theorem base, which kiv.fileio.CheckObsoleteProofs reads. */
  @Test(timeout = 120000) def installedSpecificationsHaveTheirBase() : Unit = {
    installed
    kiv.fileio.CheckObsoleteProofs.checkProject("?/p")
    assertTrue(new File(home, "projects/p/specs/natlem/proofs/Base").exists)
  }

  @Test(timeout = 120000) def savedParserAbbreviationsLoadAgain() : Unit = {
    val dev = run(installed, WorkOnUnitCommand(Some(Specname("natlem"))))
    write("p/specs/natlem/abbreviations", "parser abbreviations\n  one : succ(zero);\n")
    try {
      run(dev, LoadParserAbbrevationsCommand(), SaveParserAbbrevationsCommand())
      kiv.parser.Parse.set_parser_abbreviations(Nil)
      run(dev, LoadParserAbbrevationsCommand())
      assertEquals(List(("one", List("succ(zero)"))),
                   kiv.parser.Parse.get_parser_abbreviations.map { case (sym, es) => (sym.name, es.map(kiv.printer.Prettyprint.xpp(_))) })
    } finally kiv.parser.Parse.set_parser_abbreviations(Nil)
  }

  /** The proof files of a theorem of the base whose proof was deleted are added again, as valid proofs to be checked. */
  @Test(timeout = 120000) def externProofOfATheoremOfTheBaseIsAdded() : Unit = {
    val dev1 = succinjProved
    val dir = new File(home, "projects/p/specs/natlem/proofs")
    val saved = List("succinj-proof", "succinj-proof-info").map(f => (f, Files.readAllBytes(new File(dir, f).toPath)))
    TheCommandQueue.send(ConfirmYesCommand())
    val dev2 = run(dev1, DeleteProofCommand("succinj"))
    assertFalse(dev2.devinfobase.thelemmas.find(_.lemmaname == "succinj").get.proofexistsp)
    saved.foreach { case (f, bytes) => Files.write(new File(dir, f).toPath, bytes) }
    TheCommandQueue.send(ConfirmYesCommand())
    val succinj = run(dev2, AddExternProofCommand(), SaveUnitCommand()).devinfobase.thelemmas.find(_.lemmaname == "succinj").get
    assertTrue(succinj.proofexistsp)
    // the theorem's sequent is unchanged, so the proof is valid
    assertEquals(Nil, succinj.validity)
  }

  /** Delete Proof stopped by a theorem base that cannot be reloaded leaves the theorem directory unlocked. */
  @Test(timeout = 120000) def deleteProofStoppedByAnUnreadableBaseUnlocks() : Unit = {
    val dev1 = succinjProved
    val dir = new File(home, "projects/p/specs/natlem/proofs")
    val base = new File(dir, "Base")
    Files.writeString(base.toPath, "no base")
    base.setLastModified(base.lastModified + 10000)
    TheCommandQueue.send(ConfirmYesCommand())
    TheCommandQueue.send(ConfirmNoCommand())
    fails(run(dev1, DeleteProofCommand("succinj")))
    assertFalse(new File(dir, "lock").exists)
  }

  /** The theorems named from the popup become elimination rules only where they pass the test of the menu's entry. */
  @Test(timeout = 120000) def namedTheoremsBecomeRulesOnlyWhenTheyAreGoodRules() : Unit = {
    val dev1 = run(natlemWith(succinj, elimpred), AddEliminationRulesCommand(List("succinj", "elimpred"), false))
    assertEquals(List(Nil, List("elim")), List("succinj", "elimpred").map(n => dev1.devinfobase.thelemmas.find(_.lemmaname == n).get.simpfeatures))
  }

  /** Add Feature refuses a word that the sequents file's reader does not know. */
  @Test(timeout = 120000) def addFeatureRefusesAnUnknownWord() : Unit = {
    val dev = run(installed, WorkOnUnitCommand(Some(Specname("natlem"))))
    answer("bogusfeature")
    fails(run(dev, AddFeatureCommand()))
  }

  /** The features that the program gives theorems are written by Overwrite Sequents File, loaded again and taken by Add Feature. */
  @Test(timeout = 120000) def featuresSetByTheProgramAreReadBack() : Unit = {
    val dev1 = run(natlemWith(succinj, elimpred), AddEliminationRulesCommand(List("elimpred"), true),
                   SetTheoremFeaturesCommand("succinj", Set("norw")))
    fails(run(dev1, OverwriteSequentsFileCommand()))
    write("p/specs/natlem/sequents.utf8", file.read_file_into_string(home + "/projects/p/specs/natlem/sequents.utf8") +
          "\n  dblone : dbl(succ(zero)) = succ(succ(zero));\n")
    answer("varelim")
    TheCommandQueue.send(MoreChoicesDialogCommand(Some((List(("succinj", 3)), "OK"))))
    val dev2 = run(dev1, LoadNewTheoremsCommand(), AddFeatureCommand())
    assertEquals(List(List("norw", "varelim"), List("varelim"), Nil),
                 List("succinj", "elimpred", "dblone").map(n => dev2.devinfobase.thelemmas.find(_.lemmaname == n).get.simpfeatures))
  }

  /** Merging a copy of the unit's own proofs finds the theorem identical; a missing directory is named. */
  @Test(timeout = 120000) def mergeOfACopyOfTheBaseFindsItIdentical() : Unit = {
    val dev1 = succinjProved
    val copy = new File(home, "copy")
    copy.mkdir()
    for (f <- new File(home, "projects/p/specs/natlem/proofs").listFiles if f.isFile)
      Files.copy(f.toPath, new File(copy, f.getName).toPath)
    val events = new java.util.concurrent.LinkedBlockingQueue[Event]
    TheEventQueue += events
    try {
      answer(copy.getPath)
      TheCommandQueue.send(MoreChoicesDialogCommand(Some((Nil, "OK"))))
      TheCommandQueue.send(ConfirmNoCommand())
      answer(home + "/absent")
      run(dev1, MergeExternBaseCommand(), MergeExternBaseCommand())
    } finally TheEventQueue -= events
    val texts = events.toArray.toList.collect { case ReadConfirmEvent(text, _) => text case WriteDisplayEvent(_, text) => text }
    assertTrue(texts.mkString, texts.exists(_.contains("succinj exists in both theorem bases and is identical")))
    assertTrue(texts.mkString, texts.exists(_.contains("There is no directory " + home + "/absent")))
  }

  /** View Theorem Base shows an axiom as such; LaTeX Theorems shows an invalid proof as invalid. */
  @Test(timeout = 120000) def axiomsAndInvalidProofsAreShownAsSuch() : Unit = {
    val dev1 = succinjProved
    val dev2 = dev1.set_devinfobase(dev1.devinfobase.make_invalid("succinj", kiv.lemmabase.Usedchanged(List("dbl-zero"))))
    val events = new java.util.concurrent.LinkedBlockingQueue[Event]
    TheEventQueue += events
    try { fails(run(dev2, ViewTheorembaseCommand())); run(dev2, LatexTheoremsCommand()) } finally TheEventQueue -= events
    val shown = events.toArray.toList.collect { case WriteDisplayEvent("Theorem base", text) => text }.mkString
    assertTrue(shown, shown.contains("dbl-zero (axiom)"))
    val tex = file.read_file_into_string(home + "/projects/p/specs/natlem/proofs/theorems.tex")
    assertTrue(tex, tex.contains("\\item invalid proof, "))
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
