package kiv.communication

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue

import kiv.fileio.file
import kiv.gui.DialogFct
import kiv.kivstate.{Devinfo, StartKIV}
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.Test

class CommandLoopTest {
  /** A project is created from the start window, a specification made in it, then the system exits. */
  @Test(timeout = 120000) def commandsChangeTheStateAndEventsReachTheWindows(): Unit = {
    val home = Files.createTempDirectory("kivhome").toFile
    new java.io.File(home, "projects").mkdir()
    file.write("", home + "/projects/projects")
    val oldProjects = GlobalOptions.get_kiv_projects_directory()
    GlobalOptions.set_kiv_projects_directory(home + "/projects")
    val events = new LinkedBlockingQueue[Event]
    TheEventQueue += events
    try {
      file.cd(home.getPath)
      List(CreateProjectCmd(), OwnchoiceDialogCommand[String](Some(("?/demo", "OK"))),
           CreateSpecificationCommand(), OwnchoiceDialogCommand[String](Some(("nat", "OK"))),
           ExitKIVCommand()).foreach(TheCommandQueue.send)
      StartKIV.startdcosi()
    } finally {
      TheEventQueue -= events
      DialogFct.currentwindow = ""
      GlobalOptions.set_kiv_projects_directory(oldProjects)
      file.cd(System.getProperty("user.dir"))
    }
    // the windows' side: each event calls its method of the GUIinterface
    var calls: List[(String, List[AnyRef])] = Nil
    val gui = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[GUIinterface]), new InvocationHandler {
      def invoke(p: AnyRef, m: Method, args: Array[AnyRef]): AnyRef = {
        calls :+= ((m.getName, Option(args).fold(List[AnyRef]())(_.toList))); null
      }
    }).asInstanceOf[GUIinterface]
    while (!events.isEmpty) events.poll()(gui)
    val names = calls.map(_._1)
    assertEquals("windowKIV", names.head)
    assertEquals(List("Create project", "Create specification"),
                 calls.filter(_._1 == "choiceDialog").map(_._2(2)))
    assertTrue(calls.contains(("windowProject", List("demo", calls.find(_._1 == "windowProject").get._2(1)))))
    val last = calls.filter(_._1 == "updateDevinfo").last._2.head.asInstanceOf[Devinfo]
    assertEquals(List("nat"), last.devinfodvg.devspecnames)
    assertTrue(new java.io.File(home, "projects/demo/specs/nat").isDirectory)
    assertEquals("exit", names.last)
    assertEquals(List(Busy, Idle, Busy, Idle), calls.filter(_._1 == "setSystemState").map(_._2.head).drop(1))
  }
}
