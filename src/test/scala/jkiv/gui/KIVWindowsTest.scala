/*
 * Tests the Swing windows: the first test starts the whole system from its start window, and the
 * others build the windows alone through withWindows. Each one runs actions on the Swing thread
 * and then waits for the effect with waitFor. waitFor polls until a window or value shows up, all
 * walks the component tree including menu items, and click presses a button found by its text.
 * Global state the tests change is put back afterwards, either in a finally block or by disposing
 * every window.
 */
package jkiv.gui

import java.awt.{Component, Container, Frame, GraphicsEnvironment, Window}
import java.nio.file.Files
import javax.swing.{AbstractButton, JFrame, JTabbedPane, JTextField, SwingUtilities}

import jkiv.{GlobalProperties, KIVSystem}
import jkiv.devgraph.DevgraphMenu
import kiv.fileio.file
import kiv.communication.{DevGraphEdge, DevGraphNode, ShowTheorembaseCommand, TheCommandQueue}
import kiv.gui.DialogFct
import kiv.kivstate.{Booloption, StartKIV}
import kiv.project.{Specname, Unitcreated}
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{Assume, Test}

/** The windows as MyMain starts them (needs a display, e.g. Xvfb). */
class KIVWindowsTest {
  /**
   * Polls the condition every 100 ms until it yields Some. It has no limit of its own, so only the
   * test's timeout ends a wait that never succeeds.
   */
  private def waitFor[T](what: => Option[T]): T = {
    var r = what
    while (r.isEmpty) { Thread.sleep(100); r = what }
    r.get
  }
  /**
   * A JMenu's items are reached through getMenuComponents, so buttons inside menus can also be
   * found by text.
   */
  private def all(c: Component): List[Component] = c match {
    case m: javax.swing.JMenu => m :: m.getMenuComponents.toList.flatMap(all)
    case c: Container => c :: c.getComponents.toList.flatMap(all)
    case _ => List(c)
  }
  /**
   * Presses the first AbstractButton whose text equals the given text exactly. The get throws if
   * there is none, which makes the test fail.
   */
  private def click(c: Component, text: String): Unit = {
    val b = all(c).collectFirst { case b: AbstractButton if b.getText == text => b }.get
    SwingUtilities.invokeAndWait(() => b.doClick())
  }

  @Test(timeout = 120000) def aProjectIsCreatedFromTheStartWindowAndShown(): Unit = {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless)
    // Uses a fresh temporary home with an empty projects list and points the projects directory
    // and the current directory at it, so no real projects are touched.
    val home = Files.createTempDirectory("kivhome").toFile
    new java.io.File(home, "projects").mkdir()
    file.write("", home + "/projects/projects")
    val oldProjects = GlobalOptions.get_kiv_projects_directory()
    GlobalOptions.set_kiv_projects_directory(home + "/projects")
    file.cd(home.getPath)
    try {
      GlobalProperties.initStatic(true)
      // The command loop runs on its own thread and is handed to KIVSystem. After Exit, join waits
      // until this loop has ended.
      val loop = new Thread(() => StartKIV.startdcosi())
      new Thread(new KIVSystem(loop)).start()
      loop.start()
      val frame = waitFor(Frame.getFrames.collectFirst { case f: JFrame if f.isShowing && f.getTitle == "KIV" => f })
      click(frame, "Create Project")
      val dialog = waitFor(Window.getWindows.collectFirst { case d: InputWindow if d.isShowing => d })
      SwingUtilities.invokeAndWait(() => all(dialog).collectFirst { case t: JTextField => t }.get.setText("?/demo"))
      click(dialog, "OK")
      // The frame title changing to the project name is the sign that the project was created and
      // opened.
      waitFor(Some(frame.getTitle).filter(_ == "KIV - Project demo"))
      assertTrue(new java.io.File(home, "projects/demo/devgraph").exists)
      waitFor(all(frame).collectFirst { case g: DevgraphMenu if g.isShowing => g })
      click(frame.getJMenuBar, "Exit")
      loop.join()
      waitFor(Some(frame).filterNot(_.isDisplayable))
    } finally {
      // Puts back the current window, the projects directory and the working directory, so later
      // tests in the same JVM do not inherit them.
      DialogFct.currentwindow = ""
      GlobalOptions.set_kiv_projects_directory(oldProjects)
      file.cd(System.getProperty("user.dir"))
    }
  }

  /** The windows without the system: the test calls their events on the Swing thread. */
  private def withWindows(test: KIVWindows => Unit): Unit = {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless)
    GlobalProperties.initStatic(true)
    var windows: KIVWindows = null
    // invokeAndWait returns only after the constructor has run, so the test receives windows
    // already built.
    SwingUtilities.invokeAndWait(() => windows = new KIVWindows())
    // Disposes every window after the test, so the next test's showing does not find an old dialog
    // with the same title.
    try test(windows) finally SwingUtilities.invokeAndWait(() => Window.getWindows.foreach(_.dispose()))
  }
  private def showing(title: String): Window =
    waitFor(Window.getWindows.collectFirst { case d: java.awt.Dialog if d.isShowing && d.getTitle == title => d })

  /** Many options: the dialog opens each time at the height its code gives (at most 700), not at its packed height. */
  @Test(timeout = 120000) def optionsOpenAtTheirSizeEachTime(): Unit = withWindows { windows =>
    val screen = GraphicsEnvironment.getLocalGraphicsEnvironment.getMaximumWindowBounds
    for (_ <- 1 to 10) {
      // Opens the dialog ten times with 60 options each; every time, its height must be min(700,
      // screen height).
      SwingUtilities.invokeAndWait(() => windows.selectOptions((1 to 60).toList.map(i => Booloption("option" + i, false))))
      val dialog = showing("Options")
      // Gives the dialog time to reach its final size before the height is read.
      Thread.sleep(300)
      assertEquals(math.min(700, screen.height), dialog.getHeight)
      SwingUtilities.invokeAndWait(() => dialog.dispose())
    }
  }

  /** Show Theorem Base brings the Theorems tab forward (the command refreshes its table). */
  @Test(timeout = 120000) def showTheoremBaseShowsTheTheoremsTab(): Unit = withWindows { windows =>
    val tabs = all(windows.frame).collectFirst { case t: JTabbedPane => t }.get
    SwingUtilities.invokeAndWait(() => tabs.setSelectedIndex(tabs.indexOfTab("Simplifier")))
    click(windows.frame.getJMenuBar, "Show Theorem Base")
    // The menu item must put exactly one ShowTheorembaseCommand on the queue, and recv takes it
    // off.
    assertEquals(ShowTheorembaseCommand(), TheCommandQueue.recv)
    assertEquals("Theorems", tabs.getTitleAt(tabs.getSelectedIndex))
  }

  /** A label of many lines is shown line by line: the dialog keeps within the screen. */
  @Test(timeout = 120000) def labelOfManyLinesIsShownAsLines(): Unit = withWindows { windows =>
    // With 30 lines, a height above 300 means at least 10 pixels per line, and a width below 600
    // means the text was not kept on one wide line.
    val text = (1 to 30).map(i => "line " + i + " of the label, <not> one line").mkString("\n")
    SwingUtilities.invokeAndWait(() =>
      new InputWindow(windows.frame, _ => text, None, false, "Lines", List(("a", "a")), null, List("OK"), true, None) {
        def cancel: Unit = ()
        def multipleChoices(items: List[(String, Int)], buttonname: String): Unit = ()
        def singleChoice(item: String, index: Int, buttonname: String): Unit = ()
        def ownChoice(item: String, buttonname: String): Unit = ()
      })
    val dialog = showing("Lines")
    assertTrue(dialog.getWidth < 600 && dialog.getHeight > 30 * 10)
  }

  /** An update that only removes an edge lays the graph out again: the two units now share one row. */
  @Test(timeout = 120000) def devgraphIsLaidOutAgainAfterRemovalsAlone(): Unit = withWindows { _ =>
    val graph = new DevgraphMenu
    val edge = DevGraphEdge(Specname("natlem"), Specname("nat"), false)
    val nodes = List(Specname("natlem"), Specname("nat")).map(DevGraphNode(_, Unitcreated, false, None))
    SwingUtilities.invokeAndWait(() => graph.update(nodes, Nil, Map(), List(edge), Nil))
    val height = graph.getPreferredSize.height
    // The edge goes only in the last list argument, so this update removes it and adds nothing.
    SwingUtilities.invokeAndWait(() => graph.update(Nil, Nil, Map(), Nil, List(edge)))
    assertTrue(graph.getPreferredSize.height < height)
  }
}
