package jkiv.gui

import java.awt.{Component, Container, Frame, GraphicsEnvironment, Window}
import java.nio.file.Files
import javax.swing.{AbstractButton, JFrame, JTextField, SwingUtilities}

import jkiv.{GlobalProperties, KIVSystem}
import jkiv.devgraph.DevgraphMenu
import kiv.fileio.file
import kiv.gui.DialogFct
import kiv.kivstate.StartKIV
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{Assume, Test}

/** The windows as MyMain starts them (needs a display, e.g. Xvfb). */
class KIVWindowsTest {
  private def waitFor[T](what: => Option[T]): T = {
    var r = what
    while (r.isEmpty) { Thread.sleep(100); r = what }
    r.get
  }
  private def all(c: Component): List[Component] = c match {
    case m: javax.swing.JMenu => m :: m.getMenuComponents.toList.flatMap(all)
    case c: Container => c :: c.getComponents.toList.flatMap(all)
    case _ => List(c)
  }
  private def click(c: Component, text: String): Unit = {
    val b = all(c).collectFirst { case b: AbstractButton if b.getText == text => b }.get
    SwingUtilities.invokeAndWait(() => b.doClick())
  }

  @Test(timeout = 120000) def aProjectIsCreatedFromTheStartWindowAndShown(): Unit = {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless)
    val home = Files.createTempDirectory("kivhome").toFile
    new java.io.File(home, "projects").mkdir()
    file.write("", home + "/projects/projects")
    val oldProjects = GlobalOptions.get_kiv_projects_directory()
    GlobalOptions.set_kiv_projects_directory(home + "/projects")
    file.cd(home.getPath)
    try {
      GlobalProperties.initStatic(true)
      val loop = new Thread(() => StartKIV.startdcosi())
      new Thread(new KIVSystem(loop)).start()
      loop.start()
      val frame = waitFor(Frame.getFrames.collectFirst { case f: JFrame if f.isShowing && f.getTitle == "KIV" => f })
      click(frame, "Create Project")
      val dialog = waitFor(Window.getWindows.collectFirst { case d: InputWindow if d.isShowing => d })
      SwingUtilities.invokeAndWait(() => all(dialog).collectFirst { case t: JTextField => t }.get.setText("?/demo"))
      click(dialog, "OK")
      waitFor(Some(frame.getTitle).filter(_ == "KIV - Project demo"))
      assertTrue(new java.io.File(home, "projects/demo/devgraph").exists)
      waitFor(all(frame).collectFirst { case g: DevgraphMenu if g.isShowing => g })
      click(frame.getJMenuBar, "Exit")
      loop.join()
      waitFor(Some(frame).filterNot(_.isDisplayable))
    } finally {
      DialogFct.currentwindow = ""
      GlobalOptions.set_kiv_projects_directory(oldProjects)
      file.cd(System.getProperty("user.dir"))
    }
  }
}
