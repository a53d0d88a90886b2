package kiv.communication

import java.io.File
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue

import kiv.fileio.file
import kiv.gui.DialogFct
import kiv.kivstate.{Devinfo, StartKIV}
import kiv.project.Specname
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.Test

class CommandLoopTest {
  /**
   * Runs the command loop in a fresh home with the commands (ExitKIVCommand added) queued, and
   * applies the events it sent to a GUIinterface that records its calls (name and arguments).
   */
  private def run(home: File, commands: Command*): List[(String, List[AnyRef])] = runAll(home, commands :+ ExitKIVCommand(): _*)

  /** As run, with no ExitKIVCommand added: a test that stops a command sends its own once the loop is idle again. */
  private def runAll(home: File, commands: Command*): List[(String, List[AnyRef])] = {
    new File(home, "projects").mkdir()
    file.write("", home + "/projects/projects")
    val oldProjects = GlobalOptions.get_kiv_projects_directory()
    GlobalOptions.set_kiv_projects_directory(home + "/projects")
    val events = new LinkedBlockingQueue[Event]
    TheEventQueue += events
    try {
      file.cd(home.getPath)
      commands.foreach(TheCommandQueue.send)
      StartKIV.startdcosi()
    } finally {
      TheEventQueue -= events
      DialogFct.currentwindow = ""
      GlobalOptions.set_kiv_projects_directory(oldProjects)
      file.cd(System.getProperty("user.dir"))
    }
    var calls: List[(String, List[AnyRef])] = Nil
    val gui = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[GUIinterface]), new InvocationHandler {
      def invoke(p: AnyRef, m: Method, args: Array[AnyRef]): AnyRef = {
        calls :+= ((m.getName, Option(args).fold(List[AnyRef]())(_.toList))); null
      }
    }).asInstanceOf[GUIinterface]
    while (!events.isEmpty) events.poll()(gui)
    calls
  }
  private def args(calls: List[(String, List[AnyRef])], name: String) = calls.filter(_._1 == name).map(_._2)

  /**
   * The user presses Stop when the question reaches the windows, and sends the next commands once the system is idle
   * again (a command sent with the stop could be taken, and dropped, as the question's answer).
   */
  private def stopAt(question: Event => Boolean, loop: Thread, events: LinkedBlockingQueue[Event], next: Command*): Unit =
    new Thread(() => {
      while (!question(events.take())) {}
      loop.interrupt()
      while (events.take() != SystemStateEvent(Idle)) {}
      next.foreach(TheCommandQueue.send)
    }).start()

  /** A project is created from the start window, a specification made in it, then the system exits. */
  @Test(timeout = 120000) def commandsChangeTheStateAndEventsReachTheWindows(): Unit = {
    val home = Files.createTempDirectory("kivhome").toFile
    val calls = run(home, CreateProjectCmd(), OwnchoiceDialogCommand[String](Some(("?/demo", "OK"))),
                    CreateSpecificationCommand(), OwnchoiceDialogCommand[String](Some(("nat", "OK"))))
    assertEquals("windowKIV", calls.head._1)
    assertEquals(List("Create project", "Create specification"), args(calls, "choiceDialog").map(_(2)))
    assertEquals("demo", args(calls, "windowProject").head.head)
    assertEquals(List("nat"), args(calls, "updateDevinfo").last.head.asInstanceOf[Devinfo].devinfodvg.devspecnames)
    assertTrue(new File(home, "projects/demo/specs/nat/specification.utf8").exists)
    assertEquals(List(Busy, Idle, Busy, Idle), args(calls, "setSystemState").map(_.head).drop(1))
    assertEquals("exit", calls.last._1)
  }

  /** A project created in a folder named relative to the current one is opened there. */
  @Test(timeout = 120000) def aProjectCreatedInARelativeFolderIsOpened(): Unit = {
    val home = Files.createTempDirectory("kivhome").toFile
    val calls = run(home, CreateProjectCmd(), OwnchoiceDialogCommand[String](Some(("demo", "OK"))))
    assertEquals(Nil, args(calls, "writeError"))
    assertEquals(List("demo"), args(calls, "windowProject").map(_.head))
  }

  /** A proof is begun and a rule applied: the strategy window shows each goal and the rules that apply to it. */
  @Test(timeout = 120000) def theGoalAndItsRulesAreShownAfterEachStep(): Unit = {
    val home = Files.createTempDirectory("kivhome").toFile
    val dir = new File(home, "projects/demo/specs/nat")
    dir.mkdirs()
    file.write("specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem;\naxioms\n  pc: p(c);\n" +
               "end specification\n", dir + "/specification.utf8")
    file.write("lemmas\n  qc : p(c) -> p(c);\n", dir + "/sequents.utf8")
    val nat = Specname("nat")
    val calls = run(home, CreateProjectCmd(), OwnchoiceDialogCommand[String](Some(("?/demo", "OK"))),
                    CreateSpecificationCommand(), OwnchoiceDialogCommand[String](Some(("nat", "OK"))),
                    InstallUnitCommand(nat), WorkOnUnitCommand(Some(nat)), LoadTheoremsCommand(),
                    BeginProofCommand("qc"), ApplyRuleCommand("implication right"), FileSaveCommand())
    assertEquals(1, args(calls, "windowStrategy").length)
    val goals = args(calls, "writeGoal").map(_.head).collect { case Left(g: Goal) => g.sequent.toString }
    assertEquals(List("⊦ p(c) -> p(c)", "p(c) ⊦ p(c)"), goals.distinct)
    val rules = args(calls, "writeCommand").map(_.head.asInstanceOf[List[String]]).filter(_.nonEmpty)
    assertTrue(rules.head.contains("implication right"))
    assertTrue(rules.last.contains("axiom"))
    assertFalse(rules.last.contains("implication right"))
  }

  /** Stop pressed while a question of a command waits for its answer: the loop takes the next command. */
  @Test(timeout = 120000) def afterAStopInADialogTheNextCommandIsTaken(): Unit = {
    val home = Files.createTempDirectory("kivhome").toFile
    val dir = new File(home, "projects/demo/specs/nat")
    dir.mkdirs()
    file.write("specification\n  sorts elem;\nend specification\n", dir + "/specification.utf8")
    file.write("lemmas\n  bad : ;\n", dir + "/sequents.utf8")
    val (loop, events) = (Thread.currentThread, new LinkedBlockingQueue[Event])
    TheEventQueue += events
    // the user presses Stop while the question (whether to load the bad file again) waits, then saves and exits
    stopAt(_.isInstanceOf[ReadConfirmEvent], loop, events, FileSaveCommand(), ExitKIVCommand())
    val nat = Specname("nat")
    val calls = try runAll(home, CreateProjectCmd(), OwnchoiceDialogCommand[String](Some(("?/demo", "OK"))),
                        CreateSpecificationCommand(), OwnchoiceDialogCommand[String](Some(("nat", "OK"))),
                        InstallUnitCommand(nat), WorkOnUnitCommand(Some(nat)), LoadNewTheoremsCommand())
                finally TheEventQueue -= events
    assertEquals("exit", calls.last._1)
  }

  /** So too in the start window: Stop while Create Project asks for the folder shows no error. */
  @Test(timeout = 120000) def stopInAQuestionOfTheStartWindowIsNoError(): Unit = {
    val (loop, events) = (Thread.currentThread, new LinkedBlockingQueue[Event])
    TheEventQueue += events
    stopAt(_.isInstanceOf[ChoiceDialogEvent[_]], loop, events, ExitKIVCommand())
    val calls = try runAll(Files.createTempDirectory("kivhome").toFile, CreateProjectCmd()) finally TheEventQueue -= events
    assertEquals(Nil, args(calls, "writeError"))
    assertEquals("exit", calls.last._1)
  }
}
