/*
 * Turns the system's events into Swing changes on one JFrame, whose CardLayout switches between
 * the cards "start", "project" and "unit". Each of the window methods (windowKIV, windowProject,
 * windowUnit, windowStrategy, windowSubproof) picks a card, a title and a set of visible menus.
 * The dialogs answer through KIVSystem.sendKIV: a button sends its command directly, and an
 * InputWindow subclass sends one from cancel, singleChoice, multipleChoices or ownChoice. Proof
 * trees live in separate windows kept in a map by tree id. Graph components are GraphListeners
 * that are added to their source when shown, and removed before they are replaced or when their
 * dialog closes.
 */
package jkiv.gui

import java.awt.{BorderLayout, CardLayout, Color, Component, FlowLayout, GridLayout}
import java.awt.event.{WindowAdapter, WindowEvent}
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing._
import javax.swing.event.{PopupMenuEvent, PopupMenuListener}
import scala.reflect.ClassTag

import jkiv.{GlobalProperties, KIVSystem, KivAction}
import jkiv.communication.GUICommunication
import jkiv.database.{SignatureView, TheoremBase, UnitData, Units}
import jkiv.devgraph.{DevgraphEdgeView, DevgraphMenu, DevgraphNodeView}
import jkiv.gui.menu.{ProjectMenus, ProofMenus, UnitMenus}
import jkiv.graph.{GraphComponent, GraphEdgeView, GraphNodeView}
import jkiv.gui.strategywindow.StrategyPanel
import jkiv.gui.tree.{TreePanPanel, TreeWindow}
import jkiv.gui.unitwindow.{SimplifierPanel, TheoremPopupListener, TheoremStatusRenderer, UnitSummaryPanel}
import jkiv.gui.util.{ExtJPopupMenu, JKivLabel, JKivPanel, JKivScrollPane}
import kiv.communication._
import kiv.gui.{PaintTreeBasic, Scaling}
import kiv.kivstate.{Booloption, Devinfo}
import kiv.lemmabase.{Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.printer.Prettyprint
import kiv.proof.History
import kiv.project.{Devgraph, Devunit, Unitname}

/**
 * The windows of the system: the main window shows the start (no project), the project with its
 * development graph, or the unit worked on (its proof, theorems, simplifier rules, specification,
 * signature and graph), with the status line and the stop button below. Each event of the system
 * calls one of these methods on the Swing thread; the dialogs answer with the commands that the
 * system waits for.
 */
class KIVWindows extends GUIinterface {
  /**
   * KivDialog.owner is set before any dialog below exists. The stop button later looks for open
   * InputWindows among frame.getOwnedWindows.
   */
  val frame = new JFrame("KIV")
  KivDialog.owner = frame

  /**
   * Switches the centre between the cards added further down. cards.show is called only by the
   * constructor and by the window methods.
   */
  private val cards = new CardLayout
  private val center = new JPanel(cards)

  // ---------------------------------------------------------------- start
  private val startPanel = new JKivPanel
  // The start buttons only send their command. The start card stays until an event calls
  // windowProject or another window method.
  startPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 40))
  for ((name, cmd) <- List(("Select Project", SelectProjectCmd()), ("Create Project", CreateProjectCmd()),
                           ("Exit", ExitKIVCommand()))) {
    val b = new JButton(name)
    b.addActionListener(_ => KIVSystem.sendKIV(cmd))
    startPanel.add(b)
  }

  // ---------------------------------------------------------------- project
  private var projectGraph: DevgraphMenu = null
  /**
   * The graph that projectGraph listens to. It is kept so that windowProject can remove the old
   * listener before adding a new one; without that, an earlier DevgraphMenu would keep receiving
   * updates.
   */
  private var projectGraphSource: GraphListenable[Unitname] = null
  private val projectPanel = new JKivPanel
  projectPanel.setLayout(new BorderLayout)

  // ---------------------------------------------------------------- unit
  private var unitGraph: DevgraphMenu = null
  /**
   * The same pairing for the Development Graph tab, replaced by windowUnit.
   */
  private var unitGraphSource: GraphListenable[Unitname] = null
  /**
   * Built with the unit that is current when the window is made; switchUnit hands it each new
   * unit.
   */
  private val strategyPanel = new StrategyPanel(GUICommunication.currentUnit.getValue)
  // Ctrl+F anywhere in the focused main window toggles the strategy panel's search panel.
  strategyPanel.registerKeyboardAction(_ => strategyPanel.searchPanel.toggleVisible(),
    KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.event.InputEvent.CTRL_DOWN_MASK),
    JComponent.WHEN_IN_FOCUSED_WINDOW)
  private val simplifierPanel = new SimplifierPanel
  /**
   * Starts on the current unit's theorem base. switchUnit replaces the model with the base of the
   * unit switched to.
   */
  private val theoremTable = new JTable(GUICommunication.currentUnit.getValue.theorembase)
  theoremTable.setFont(GlobalProperties.getFont("KIV"))
  // With sorting on, view rows and model rows differ, so each row index below goes through
  // convertRowIndexToModel before reaching the TheoremBase.
  theoremTable.setAutoCreateRowSorter(true)
  theoremTable.setDefaultRenderer(classOf[String], new TheoremStatusRenderer)
  theoremTable.addMouseListener(new TheoremPopupListener {
    override def getSelectedTheorem(e: java.awt.event.MouseEvent) = {
      // A press outside any row gives null. A press on an unselected row first makes that row the
      // only selection, while a press on a selected row keeps a multiple selection for the popup.
      val row = theoremTable.rowAtPoint(e.getPoint)
      if (row < 0) null
      else {
        if (!theoremTable.isRowSelected(row)) theoremTable.setRowSelectionInterval(row, row)
        val base = theoremTable.getModel.asInstanceOf[TheoremBase]
        val rows = theoremTable.getSelectedRows.toList.map(theoremTable.convertRowIndexToModel)
        // With several rows selected, the listener is told so and given their names; the theorem
        // returned is still the one under the pointer.
        if (rows.length > 1) {
          TheoremPopupListener.setMultSelected(true)
          TheoremPopupListener.getSelectedNames(rows.map(base.getTheorem(_).name))
        }
        base.getTheorem(theoremTable.convertRowIndexToModel(row))
      }
    }
  })
  /**
   * Null only until setTheoremButtons runs during construction, so enableTheorembaseSavebutton
   * finds it set.
   */
  private var theoremSaveButton: JButton = null
  private val theoremPanel = new JKivPanel
  theoremPanel.setLayout(new BorderLayout)
  theoremPanel.add(new JKivScrollPane(theoremTable), BorderLayout.CENTER)
  private val theoremButtons = new JToolBar()
  theoremButtons.setFloatable(false)
  theoremPanel.add(theoremButtons, BorderLayout.NORTH)

  /** The buttons of the theorem base and of the proved state of the unit shown. */
  private def setTheoremButtons(data: UnitData): Unit = {
    val base = data.theorembase
    // The rebuilt save button keeps the enabled state of the one it replaces. On the first call it
    // is true; after a switchUnit it stays false if saving was disabled before.
    val enabled = theoremSaveButton == null || theoremSaveButton.isEnabled
    theoremButtons.removeAll()
    theoremSaveButton = theoremButtons.add(base.getActionSave)
    theoremSaveButton.setEnabled(enabled)
    val close = new KivAction("Close Unit", CloseCurrentUnitCommand())
    // Actions returned as null are skipped, so the bar holds only what the base and unit data
    // offer; Close Unit is never null and comes last.
    for (a <- List(base.getActionEditFile, base.getActionLoadTheorems, base.getActionReloadUnitFull, base.getActionViewDepGraph,
                   base.getActionReplayAllProofs, base.getActionReplayInvalidProofs, data.getActionEnterProvedState,
                   data.getActionLeaveProvedState, data.getActionViewProvedStateInfo, close) if a != null)
      theoremButtons.add(a)
    // Buttons removed and added on a displayed toolbar appear only after revalidate and repaint.
    theoremButtons.revalidate()
    theoremButtons.repaint()
  }
  setTheoremButtons(GUICommunication.currentUnit.getValue)
  private val specArea = new JTextArea()
  // Read-only. switchUnit sets the text and moves the caret to 0, so the view starts at the top.
  specArea.setEditable(false)
  specArea.setFont(GlobalProperties.getFont("KIV"))
  private val signatureView = new SignatureView()
  /**
   * Filled through signatureView.handleScala in switchUnit.
   */
  private val signatureTable = new JTable(signatureView)
  signatureTable.setFont(GlobalProperties.getFont("KIV"))
  private val unitGraphPanel = new JKivPanel
  unitGraphPanel.setLayout(new BorderLayout)
  /**
   * windowStrategy and windowSubproof bring the Proof tab forward and windowUnit the Theorems tab;
   * the Project Overview and Show Theorem Base items bring forward Summary and Theorems.
   */
  private val unitTabs = new JTabbedPane()
  unitTabs.addTab("Proof", strategyPanel)
  unitTabs.addTab("Theorems", theoremPanel)
  unitTabs.addTab("Simplifier", simplifierPanel)
  unitTabs.addTab("Specification", new JKivScrollPane(specArea))
  unitTabs.addTab("Signature", new JKivScrollPane(signatureTable))
  unitTabs.addTab("Development Graph", unitGraphPanel)
  private val summaryPanel = new UnitSummaryPanel
  unitTabs.addTab("Summary", summaryPanel)

  // These names are the keys that cards.show uses.
  center.add(startPanel, "start")
  center.add(projectPanel, "project")
  center.add(unitTabs, "unit")

  // ---------------------------------------------------------------- status line, menus
  private val statusLabel = new JKivLabel(" ")
  /**
   * Starts as Busy, the same initial value as GUICommunication.systemState; setSystemState keeps
   * the two in step.
   */
  private val stateLabel = new JKivLabel("Busy")
  private val stopButton = new JButton("Stop")
  // the questions that the stopped command waited for are closed with it
  stopButton.addActionListener { _ =>
    // stopKIV interrupts the main thread only while the state is Busy.
    KIVSystem.stopKIV()
    // Disposing an unanswered InputWindow fires its windowClosed, which calls cancel, so each open
    // question still sends its cancel command, e.g. OnechoiceDialogCommand(None). Dialogs that are
    // not InputWindows, such as the unit choice, stay open.
    frame.getOwnedWindows.foreach { case w: InputWindow => w.dispose() case _ => }
  }
  private val statusPanel = new JPanel(new BorderLayout(8, 0))
  statusPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4))
  statusPanel.add(stateLabel, BorderLayout.WEST)
  statusPanel.add(statusLabel, BorderLayout.CENTER)
  statusPanel.add(stopButton, BorderLayout.EAST)

  /**
   * Rebuilt by setOpenUnits, with one item per open unit.
   */
  private val unitsMenu = new JMenu("Units")
  private val menuBar = new JMenuBar
  private val fileMenu = new JMenu("File")
  /**
   * Each item only sends its command; the window changes when a later event arrives.
   */
  private def menuItem(menu: JMenu, name: String, cmd: Command): Unit = {
    val mi = new JMenuItem(name)
    mi.addActionListener(_ => KIVSystem.sendKIV(cmd))
    menu.add(mi)
  }
  menuItem(fileMenu, "Save", FileSaveCommand())
  menuItem(fileMenu, "Options", ShowOptionsDialogCommand())
  menuItem(fileMenu, "Project Overview", ShowUnitsummaryCommand())
  // the summary that the command sends (switchUnit) is shown in the unit's Summary tab (offered with the unit)
  private val overviewItem = fileMenu.getItem(fileMenu.getItemCount - 1)
  // A second listener on the same item: besides sending ShowUnitsummaryCommand, it brings the
  // Summary tab forward. The item is found as the last one added so far, so nothing may be added
  // to fileMenu before that lookup.
  overviewItem.addActionListener(_ => unitTabs.setSelectedComponent(summaryPanel))
  menuItem(fileMenu, "Exit", ExitKIVCommand())
  menuBar.add(fileMenu)
  menuBar.add(unitsMenu)
  // the menus of the project, of the unit and of its proof, shown with their window
  private val projectMenus = ProjectMenus.menus
  /**
   * The begin-proof menus and the current-unit menu belong to the unit group, so showMenus shows
   * and hides them with it.
   */
  private val unitMenus = UnitMenus.menus ++ ProofMenus.beginMenus :+ ProjectMenus.currentUnitMenu
  private val proofMenus = ProofMenus.menus
  // the theorem base that Show Theorem Base sends (updateTheorembase) is shown in the Theorems tab
  for (m <- unitMenus; i <- 0 until m.getItemCount; item = m.getItem(i) if item != null && item.getText == "Show Theorem Base")
    // The item is found by its text, so renaming it drops the tab switch. getItem gives null for
    // separators, which the filter skips.
    item.addActionListener(_ => unitTabs.setSelectedComponent(theoremPanel))
  (projectMenus ++ unitMenus ++ proofMenus).foreach(menuBar.add(_))
  /**
   * Only visibility changes. The combinations used are none (start), project only, unit only, and
   * unit with proof.
   */
  private def showMenus(project: Boolean, unit: Boolean, proof: Boolean): Unit = {
    projectMenus.foreach(_.setVisible(project))
    unitMenus.foreach(_.setVisible(unit))
    proofMenus.foreach(_.setVisible(proof))
    overviewItem.setVisible(unit)
    menuBar.revalidate()
    menuBar.repaint()
  }
  // All menus start hidden, matching the start card.
  showMenus(false, false, false)
  frame.setJMenuBar(menuBar)

  frame.getContentPane.setLayout(new BorderLayout)
  frame.getContentPane.add(center, BorderLayout.CENTER)
  frame.getContentPane.add(statusPanel, BorderLayout.SOUTH)
  // Closing the window does not dispose it; it sends ExitKIVCommand instead, and the frame is
  // disposed only by exit().
  frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
  frame.addWindowListener(new WindowAdapter {
    override def windowClosing(e: WindowEvent): Unit = KIVSystem.sendKIV(ExitKIVCommand())
  })
  // Scaled with the display: e.g. a geometryscale of 1.5 gives 1800 by 1200 pixels.
  frame.setSize((1200 * Scaling.geometryscale).toInt, (800 * Scaling.geometryscale).toInt)
  cards.show(center, "start")
  frame.setVisible(true)

  // ---------------------------------------------------------------- trees
  private var trees: Map[Int, TreeWindow] = Map()
  /**
   * Gives None for an id with no open tree window, so tree events for closed or unknown trees do
   * nothing.
   */
  private def tree(id: Int): Option[TreePanPanel] = trees.get(id).map(_.panel)

  // ================================================================ the events

  override def changeHeuristics(active: Boolean, heuristicDescription: String): Unit =
    // GUIValue runs its listeners on the Swing thread, even when it is set from another thread.
    GUICommunication.currentHeuristics.setValue((active, heuristicDescription))

  override def choiceDialog[T: ClassTag](items: List[(String, T)], label: Option[T] => String, title: String,
                                         validator: InputValidator[T], buttons: List[String], oneline: Boolean,
                                         defaultInput: Option[String]): Unit =
    // A single-choice, editable dialog. Picking an item sends that item's value, typing a text
    // sends the validator's value for it, and cancelling or closing sends
    // OwnchoiceDialogCommand(None). The label cast holds at run time because the dialog passes
    // label only values taken from items.
    new InputWindow(frame, label.asInstanceOf[Option[Any] => String], None, true, title, items, validator, buttons,
                    oneline, defaultInput) {
      def cancel: Unit = KIVSystem.sendKIV(OwnchoiceDialogCommand[T](None))
      def multipleChoices(chosen: List[(String, Int)], buttonname: String): Unit =
        // Not reached, since this dialog allows one selection; it forwards the first chosen item.
        singleChoice(chosen.head._1, chosen.head._2, buttonname)
      def singleChoice(item: String, index: Int, buttonname: String): Unit =
        // Sends the item's value, not its text, looked up by index in items.
        KIVSystem.sendKIV(OwnchoiceDialogCommand[T](Some((items(index)._2, buttonname))))
      def ownChoice(item: String, buttonname: String): Unit =
        // validated holds the value that the validator returned for the typed text, set just
        // before ownChoice is called.
        KIVSystem.sendKIV(OwnchoiceDialogCommand[T](Some((validated.asInstanceOf[T], buttonname))))
    }

  /**
   * Closes every tree window and clears the current tree before showing the start card.
   */
  override def close(): Unit = {
    trees.values.foreach(_.close())
    trees = Map()
    TreePanPanel.currentTreeWindow = null
    windowKIV()
  }

  override def drawRectangle(treeId: Int, x: Int, y: Int, width: Int, height: Int): Unit =
    tree(treeId).foreach(_.setRectangle(x, y, width, height))

  override def editSequentWindow[T: ClassTag](title: String, message: String, initialValue: T, parse: String => T,
                                              stringify: T => String): Unit = {
    // Needed because, inside the validator below, the name stringify means the validator's own
    // method, which would call itself.
    val show = stringify
    val validator = new InputValidator[T] {
      // A parse failure throws; InputWindow catches it, shows the message and keeps the dialog
      // open. The empty warning skips the confirmation.
      def validate(input: String, selected: Option[T]): (T, String) = (parse(input), "")
      def stringify(t: T): String = show(t)
    }
    // Only an own text can be entered (no items), in a multi-line area prefilled with the
    // stringified initial value. OK sends the parsed value; Cancel or closing sends
    // EditSequentWindowResult(None).
    new InputWindow(frame, _ => message, None, true, title, Nil, validator, List("OK", "Cancel"), false,
                    Some(stringify(initialValue))) {
      def cancel: Unit = KIVSystem.sendKIV(EditSequentWindowResult[T](None))
      // With no items these two are never reached; both answer as a cancel.
      def multipleChoices(chosen: List[(String, Int)], buttonname: String): Unit = cancel
      def singleChoice(item: String, index: Int, buttonname: String): Unit = cancel
      def ownChoice(item: String, buttonname: String): Unit =
        KIVSystem.sendKIV(EditSequentWindowResult[T](Some(validated.asInstanceOf[T])))
    }
  }

  override def enableStrategyButtons(save: Boolean, close: Boolean, backtrack: Boolean, previousNext: Boolean): Unit =
    strategyPanel.enableButtons(save, close, backtrack, previousNext)

  override def enableTheorembaseSavebutton(enable: Boolean): Unit = theoremSaveButton.setEnabled(enable)

  override def exit(): Unit = {
    trees.values.foreach(_.close())
    frame.dispose()
  }

  /** Writes the picture of the component to the file (PNG). */
  private def writeImage(c: JComponent, file: File): Unit = {
    // Painted at the preferred size, not the size on screen, so a graph larger than its viewport
    // is drawn whole. The minimum of 1 pixel keeps BufferedImage from rejecting a component with
    // no size.
    val size = c.getPreferredSize
    val img = new BufferedImage(math.max(1, size.width), math.max(1, size.height), BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    c.setSize(size)
    c.paint(g)
    g.dispose()
    ImageIO.write(img, "png", file)
  }

  override def exportDevgraph(file: File): Unit = {
    // Uses the unit's graph when the unit card is showing and a unit graph exists, else the
    // project's. With neither, no file is written.
    val graph = if (unitGraph != null && unitTabs.isShowing) unitGraph else projectGraph
    if (graph != null) writeImage(graph, file)
  }

  /**
   * For a tree with no open window, no file is written.
   */
  override def exportTree(treeId: Int, filename: String): Unit = tree(treeId).foreach(writeImage(_, new File(filename)))

  override def focusTree(treeid: Int, curX: Int, curY: Int): Unit = trees.get(treeid).foreach { w =>
    w.toFront()
    w.panel.focus(curX, curY)
  }

  override def goalPopupMenu(seqlist: List[String]): Unit = {
    val popup = new ExtJPopupMenu
    // One item per sequent: item i answers with index i through
    // StrategyPanel.PopupMenuActionListener.
    for ((s, i) <- seqlist.zipWithIndex) {
      val mi = new JMenuItem(s)
      mi.addActionListener(new StrategyPanel.PopupMenuActionListener(popup, i))
      popup.add(mi)
    }
    popup.addPopupMenuListener(new PopupMenuListener {
      override def popupMenuWillBecomeVisible(e: PopupMenuEvent): Unit = {}
      override def popupMenuWillBecomeInvisible(e: PopupMenuEvent): Unit =
        // Checked later on the Swing thread, after a chosen item's action has run, so only a popup
        // dismissed without a choice sends GoalPopupResult(None).
        SwingUtilities.invokeLater(() => if (!popup.isAnswered) { popup.setAnswered(); KIVSystem.sendKIV(GoalPopupResult(None)) })
      override def popupMenuCanceled(e: PopupMenuEvent): Unit = {}
    })
    strategyPanel.showPopupMenu(popup, strategyPanel.lcx, strategyPanel.lcy)
  }

  override def hideNodesInGraph[T](gl: GraphListener[T], nodesToHide: Set[Node[T]], file: Option[File]): Unit =
    // The listener decides what hiding means: ChoiceGraph and AxiomGraph replace their whole
    // hidden set.
    gl.hideNodes(nodesToHide, file)

  override def MoreChoices(items: List[String], label: String, title: String, buttons: List[String],
                           initiallyselected: List[Int]): Unit =
    // Multiple selection, starting with initiallyselected. Any button but Cancel sends the chosen
    // items as (text, index) pairs, possibly none, together with the button's name.
    new InputWindow(frame, _ => label, Some(initiallyselected), false, title, items.zipWithIndex, null, buttons, true, None) {
      def cancel: Unit = KIVSystem.sendKIV(MoreChoicesDialogCommand(None))
      def multipleChoices(chosen: List[(String, Int)], buttonname: String): Unit =
        KIVSystem.sendKIV(MoreChoicesDialogCommand(Some((chosen, buttonname))))
      // A multiple, non-editable dialog never calls singleChoice or ownChoice; they map to a list
      // of one item and to a cancel.
      def singleChoice(item: String, index: Int, buttonname: String): Unit = multipleChoices(List((item, index)), buttonname)
      def ownChoice(item: String, buttonname: String): Unit = cancel
    }

  override def nodechoicelist(buttons: List[String], projectDevgraph: GraphListenable[Unitname]): Unit = {
    // This graph follows the project's development graph only while the dialog is open.
    val graph = new KIVWindows.ChoiceGraph
    val dialog = new KivDialog("Choose Units")
    var answered = false
    // Every way out goes through answer, and the flag lets only the first one send a command and
    // remove the listener.
    def answer(cmd: Command): Unit = if (!answered) {
      answered = true
      projectDevgraph.removeListener(graph)
      dialog.dispose()
      KIVSystem.sendKIV(cmd)
    }
    val buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT))
    // Cancel is moved to the end, and it is added even if buttons lacks it.
    for (b <- (buttons.filterNot(_ == "Cancel") :+ "Cancel")) {
      val button = new JButton(b)
      button.addActionListener(_ =>
        answer(if (b == "Cancel") NodechoiceResult(true, Nil) else NodechoiceResult(false, graph.graphView.getSelection.map(_.id))))
      buttonPanel.add(button)
    }
    dialog.getContentPane.setLayout(new BorderLayout)
    dialog.getContentPane.add(new JKivScrollPane(graph), BorderLayout.CENTER)
    dialog.getContentPane.add(buttonPanel, BorderLayout.SOUTH)
    dialog.addWindowListener(new WindowAdapter {
      override def windowClosing(e: WindowEvent): Unit = answer(NodechoiceResult(true, Nil))
    })
    // Fixed size, not scaled like the main window.
    dialog.setSize(700, 500)
    dialog.setLocationRelativeTo(frame)
    projectDevgraph.addListener(graph)
    dialog.setVisible(true)
  }

  override def OneChoice(items: List[String], label: String, title: String, buttons: List[String]): Unit =
    // Single selection with no own text. A button with an item selected sends ((item, index),
    // button), the same with nothing selected only beeps, and Cancel or closing sends
    // OnechoiceDialogCommand(None).
    new InputWindow(frame, _ => label, None, false, title, items.zipWithIndex, null, buttons, true, None) {
      def cancel: Unit = KIVSystem.sendKIV(OnechoiceDialogCommand(None))
      // Not reached in a single-choice, non-editable dialog; both answer as a cancel.
      def multipleChoices(chosen: List[(String, Int)], buttonname: String): Unit = cancel
      def singleChoice(item: String, index: Int, buttonname: String): Unit =
        KIVSystem.sendKIV(OnechoiceDialogCommand(Some(((item, index), buttonname))))
      def ownChoice(item: String, buttonname: String): Unit = cancel
    }

  override def proofTree(treeData: TreeData): Unit = {
    val id = treeData.treeid
    // A closed tree loses its window and, if it was the current tree, the current-tree mark.
    if (treeData.closed) {
      trees.get(id).foreach(_.close())
      trees -= id
      if (TreePanPanel.currentTreeWindow != null && TreePanPanel.currentTreeWindow.treeid == id) {
        TreePanPanel.currentTreeWindow = null
        strategyPanel.setCurrentTree(false)
      }
    } else {
      // Only a TreeDataBegin whose dontOpen is false may open a window; any other data for an id
      // without a window is dropped. E.g. TreeDataBegin(true, _) for a tree with no window shows
      // nothing.
      val onlyUpdate = treeData.data match {
        case TreeDataBegin(dontOpen, _) => dontOpen
        case _ => true
      }
      val window = trees.get(id) match {
        case Some(w) => Some(w)
        case None if !onlyUpdate =>
          val w = new TreeWindow(new TreePanPanel(id))
          trees += (id -> w)
          Some(w)
        case None => None
      }
      for (w <- window) {
        w.show(treeData)
        // The tree marked current becomes TreePanPanel.currentTreeWindow, and the strategy panel
        // is told that a current tree exists.
        if (treeData.current) {
          TreePanPanel.currentTreeWindow = w.panel
          strategyPanel.setCurrentTree(true)
        }
      }
    }
  }

  /** A text of the system that is HTML (as the theorem base's reports are) is shown as such. */
  private def htmlText(text: String): Boolean = text.trim.toLowerCase.startsWith("<html")

  override def readConfirm(text: String, flag: Boolean): Unit = {
    // HTML text is passed trimmed in a JLabel, because a JLabel renders HTML only when the text
    // starts with the tag. Closing the dialog counts as Cancel when flag offers Cancel, else as
    // No.
    val answer = JOptionPane.showConfirmDialog(frame, if (htmlText(text)) new JLabel(text.trim) else text, "Confirm",
      if (flag) JOptionPane.YES_NO_CANCEL_OPTION else JOptionPane.YES_NO_OPTION)
    KIVSystem.sendKIV(answer match {
      case JOptionPane.YES_OPTION => ConfirmYesCommand()
      case JOptionPane.NO_OPTION => ConfirmNoCommand()
      case _ => if (flag) ConfirmCancelCommand() else ConfirmNoCommand()
    })
  }

  override def removeRectangle(treeId: Int): Unit = tree(treeId).foreach(_.removeRectangle())

  override def renameTree(treeId: Int, newTitle: String): Unit = trees.get(treeId).foreach(_.setTitle(newTitle))

  override def selectOptions(options: List[Booloption]): Unit = {
    val dialog = new KivDialog("Options")
    // One checkbox per option, in order. OK sends every option with its box's value; Cancel only
    // closes the dialog and sends nothing.
    val boxes = options.map(o => new JCheckBox(o.name, o.value))
    val panel = new JPanel(new GridLayout(0, 1))
    boxes.foreach(panel.add)
    val ok = new JButton("OK")
    ok.addActionListener(_ => {
      dialog.dispose()
      KIVSystem.sendKIV(OptionsCommand(options.zip(boxes).map { case (o, b) => o.copy(value = b.isSelected) }))
    })
    val cancel = new JButton("Cancel")
    cancel.addActionListener(_ => dialog.dispose())
    val buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT))
    buttons.add(ok)
    buttons.add(cancel)
    dialog.getContentPane.setLayout(new BorderLayout)
    dialog.getContentPane.add(new JKivScrollPane(panel), BorderLayout.CENTER)
    dialog.getContentPane.add(buttons, BorderLayout.SOUTH)
    // sized before it has a native window (as pack() would make it): a size set between pack() and
    // showing is undone now and then by the window system's late notice of the packed size
    val packed = dialog.getPreferredSize
    // kept within the screen (less its task bars), wherever the main window is
    val screen = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment.getMaximumWindowBounds
    // E.g. a packed size of 400 by 900 on a usable screen 1040 pixels high becomes 430 by 700.
    dialog.setSize(packed.width + 30, math.min(packed.height, math.min(700, screen.height)))
    dialog.setLocationRelativeTo(frame)
    // Clamps each coordinate so the dialog lies inside the usable screen area, even when the main
    // window is partly off screen.
    dialog.setLocation(math.max(screen.x, math.min(dialog.getX, screen.x + screen.width - dialog.getWidth)),
                       math.max(screen.y, math.min(dialog.getY, screen.y + screen.height - dialog.getHeight)))
    dialog.setVisible(true)
  }

  override def setOpenUnits(units: List[Unitname]): Unit = {
    // Replaces all items; each asks to work on its unit.
    unitsMenu.removeAll()
    for (u <- units) {
      val mi = new JMenuItem(u.name)
      mi.addActionListener(_ => KIVSystem.sendKIV(WorkOnUnitCommand(Some(u))))
      unitsMenu.add(mi)
    }
  }

  override def setSystemState(state: SystemState): Unit = {
    // Published to the GUIValue listeners as well as shown in the status line.
    GUICommunication.systemState.setValue(state)
    stateLabel.setText(state match {
      case Idle => "Idle"
      case Busy => "Busy"
      case Input => "Input"
      // A state other than these three is shown as its string.
      case other => String.valueOf(other)
    })
    // The stop button and the wait cursor follow Busy, the only state in which stopKIV acts.
    stopButton.setEnabled(state == Busy)
    frame.setCursor(if (state == Busy) GlobalProperties.WaitCursor else GlobalProperties.DefaultCursor)
  }

  override def showNewsequent(label: String, treeId: Int, textColorName: String, seq: Sequent, comment: String,
                              goalID: Int, goalIDx: Int, goalIDy: Int): Unit = {
    val sequent = new jkiv.database.Sequent(seq)
    // With a tree window, the sequent shows there, with goalID as text only when it is not
    // negative and the colour looked up by name. Otherwise it opens a window of its own, titled by
    // label.
    tree(treeId) match {
      case Some(panel) =>
        panel.showNewSequent(label, if (goalID >= 0) goalID.toString else "", GlobalProperties.getColor(textColorName),
                             comment, sequent, goalIDx, goalIDy)
      case None => standaloneSequent(label, comment, sequent)
    }
  }

  private def standaloneSequent(title: String, comment: String, sequent: jkiv.database.Sequent): Unit = {
    // A window of its own, 600 by 300, placed over the main frame.
    val w = new SeqWindow(null, title, comment, sequent)
    w.setComment(comment)
    w.setSize(600, 300)
    w.setLocationRelativeTo(frame)
    w.setVisible(true)
  }

  /**
   * With no window for the tree, no popup is shown.
   */
  override def showProofPopup(treeId: Integer): Unit = tree(treeId.intValue).foreach(_.showPopup())

  override def showTheoremPopup(sequentsPath: Path, provedstate: Boolean, simp: Boolean, rewritesimp: Boolean,
                                weaksimp: Boolean, forward: Boolean, cut: Boolean, elim: Boolean, tl: Boolean): Unit =
    TheoremPopupListener.showPopup(sequentsPath, provedstate, simp, rewritesimp, weaksimp, forward, cut, elim, tl)

  override def showTreeSequent(label: String, treeId: Int, comment: String, seq: Sequent): Unit = {
    val sequent = new jkiv.database.Sequent(seq)
    // Like showNewsequent, without a goal number or colour.
    tree(treeId) match {
      case Some(panel) => panel.showSequent(label, comment, sequent)
      case None => standaloneSequent(label, comment, sequent)
    }
  }

  /** The title of the unit window, shown again when its proof ends. */
  private var unitTitle: String = null

  override def switchUnit(unit: Devunit, hasProof: Boolean, directory: File, specText: String, sigentry: List[SigData],
                          used: List[Unitname], users: List[Unitname]): Unit = {
    // Takes the unit's UnitData from Units, records its proof and summary, publishes it as
    // currentUnit and hands it to each panel. Then it swaps the theorem table's model, rebuilds
    // the toolbar, and fills specification and signature. The card does not change; the window
    // methods do that.
    val data = Units.getUnitData(unit.unitname)
    data.hasProof = hasProof
    data.handleunitsummary(unit.unitstatus.unitprovedp, used, users)
    summaryPanel.switchUnit(unit, hasProof, data)
    GUICommunication.currentUnit.setValue(data)
    strategyPanel.switchUnit(data)
    strategyPanel.rulesPanel.switchUnit(data)
    simplifierPanel.switchUnit(data)
    // With autoCreateRowSorter set, JTable makes a new sorter for the new model, so the earlier
    // sort order is dropped.
    theoremTable.setModel(data.theorembase)
    setTheoremButtons(data)
    specArea.setText(specText)
    specArea.setCaretPosition(0)
    signatureView.handleScala(sigentry)
    // Kept so that windowUnit can restore the title after windowStrategy or windowSubproof changed
    // it.
    unitTitle = "KIV - " + unit.unitname.name
    frame.setTitle(unitTitle)
  }

  override def treeNodeInfo(treeId: Int, prune: Boolean, opthistory: Option[History], switch: Boolean, ginfo: Boolean,
                            valid: Boolean, collapsed: Boolean, collapseable: Boolean, hasComment: Boolean,
                            isEditableComment: Boolean): Unit =
    // Stored on the panel as one tuple, replacing the earlier node information; ignored when the
    // tree has no window.
    tree(treeId).foreach(_.nodeInfo = (prune, opthistory, switch, ginfo, valid, collapsed, collapseable, hasComment,
                                       isEditableComment))

  override def updateDevinfo(state: Devinfo): Unit = GUICommunication.devinfo.setValue(state)

  override def updateGraph[T](gl: GraphListener[T], addNodes: List[Node[T]], removeNodes: List[T],
                              renameOrUpdateNodes: Map[T, Node[T]], addEdges: List[Edge[T]],
                              removeEdges: List[Edge[T]]): Unit =
    // The listener converts the nodes and edges and lays the graph out again; see ChoiceGraph and
    // AxiomGraph.
    gl.update(addNodes, removeNodes, renameOrUpdateNodes, addEdges, removeEdges)

  override def updateLemmas(unitname: Unitname, directory: File, devgraph: Devgraph, base: Lemmabase,
                            specbases: List[Speclemmabase]): Unit =
    strategyPanel.rulesPanel.update(unitname.name, directory, devgraph, base, specbases)

  override def updateSuitableHeuristics(heus: List[(String, List[String])], heus_own_choice: List[String]): Unit =
    strategyPanel.heuPanel.setHeuristics(heus, heus_own_choice)

  override def updateTheorembase(unit: Unitname, lemmas: List[Lemmainfo0]): Unit =
    // Updates the named unit's base, which need not be the one shown; the table shows the change
    // only if that base is its model.
    Units.getUnitData(unit).theorembase.update(lemmas)

  override def updateUnitOwnHeuristicSet(heunames: List[String]): Unit = strategyPanel.heuPanel.setUnitHeuristics(heunames)

  override def viewAxiomDependencies(nodes: List[AxiomGraphNode], edges: List[AxiomGraphEdge],
                                     graph: GraphListenable[String]): Unit = {
    val component = new KIVWindows.AxiomGraph
    // Seeded directly with the given nodes and edges, then kept up to date by the graph until the
    // dialog closes. DISPOSE_ON_CLOSE makes windowClosed fire, which removes the listener.
    component.update(nodes, Nil, Map(), edges, Nil)
    val dialog = new KivDialog("Axiom Dependencies")
    dialog.getContentPane.add(new JKivScrollPane(component))
    dialog.addWindowListener(new WindowAdapter {
      override def windowClosed(e: WindowEvent): Unit = graph.removeListener(component)
    })
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
    dialog.setSize(800, 600)
    dialog.setLocationRelativeTo(frame)
    graph.addListener(component)
    dialog.setVisible(true)
  }

  override def windowKIV(): Unit = {
    // Resets the title and menus to the start state; trees and unit data are left as they are.
    frame.setTitle("KIV")
    showMenus(false, false, false)
    cards.show(center, "start")
  }

  override def windowProject(projectname: String, projectDevgraph: GraphListenable[Unitname]): Unit = {
    if (projectGraphSource != null) projectGraphSource.removeListener(projectGraph)
    // A new DevgraphMenu on each call, so no selection held in the old component carries over; the
    // old one stops listening first.
    projectGraph = new DevgraphMenu
    projectGraphSource = projectDevgraph
    projectPanel.removeAll()
    projectPanel.add(new JKivScrollPane(projectGraph), BorderLayout.CENTER)
    projectPanel.revalidate()
    projectDevgraph.addListener(projectGraph)
    frame.setTitle("KIV - Project " + projectname)
    showMenus(true, false, false)
    cards.show(center, "project")
  }

  override def windowStrategy(projectname: String, specname: String, lemmaname: String): Unit = {
    frame.setTitle("KIV - Project " + projectname + " - Proof of " + lemmaname + " in " + specname)
    // Shows the unit and proof menus and brings the Proof tab forward.
    showMenus(false, true, true)
    cards.show(center, "unit")
    unitTabs.setSelectedComponent(strategyPanel)
  }

  override def windowSubproof(projectname: String): Unit = {
    // Same as windowStrategy, with a title that names no lemma or specification.
    frame.setTitle("KIV - Project " + projectname + " - Subproof")
    showMenus(false, true, true)
    cards.show(center, "unit")
    unitTabs.setSelectedComponent(strategyPanel)
  }

  override def windowUnit(projectname: String, projectDevgraph: GraphListenable[Unitname]): Unit = {
    // Replaces the listener and the graph as windowProject does, for the Development Graph tab.
    if (unitGraphSource != null) unitGraphSource.removeListener(unitGraph)
    unitGraph = new DevgraphMenu
    unitGraphSource = projectDevgraph
    unitGraphPanel.removeAll()
    unitGraphPanel.add(new JKivScrollPane(unitGraph), BorderLayout.CENTER)
    unitGraphPanel.revalidate()
    projectDevgraph.addListener(unitGraph)
    // unitTitle is null before the first switchUnit; the title then stays as it was.
    if (unitTitle != null) frame.setTitle(unitTitle)
    // Shows the unit menus without the proof menus and brings the Theorems tab forward.
    showMenus(false, true, false)
    cards.show(center, "unit")
    unitTabs.setSelectedComponent(theoremPanel)
  }

  override def writeCommand(commands: List[String]): Unit = {
    // The command list is replaced, not added to.
    strategyPanel.clearCommandList()
    commands.foreach(strategyPanel.addCommand)
  }

  override def writeDisplay(title: String, message: String): Unit = {
    val dialog = new KivDialog(title)
    // HTML (as htmlText decides) goes into an HTML JEditorPane, plain text into a text area; both
    // are read-only.
    val area = if (htmlText(message)) new JEditorPane("text/html", message.trim) else new JTextArea(message)
    area.setEditable(false)
    area.setFont(GlobalProperties.getFont("KIV"))
    dialog.getContentPane.add(new JKivScrollPane(area))
    val ok = new JButton("OK")
    ok.addActionListener(_ => dialog.dispose())
    dialog.getContentPane.add(ok, BorderLayout.SOUTH)
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
    val packed = dialog.getPreferredSize // sized before it has a native window, as the Options dialog is
    // 30 pixels over the packed size, capped at 1000 by 700: e.g. a packed size of 1200 by 300
    // becomes 1000 by 330.
    dialog.setSize(math.min(packed.width + 30, 1000), math.min(packed.height + 30, 700))
    dialog.setLocationRelativeTo(frame)
    dialog.setVisible(true)
  }

  override def writeError(errorMessage: String): Unit = {
    val area = new JTextArea(errorMessage)
    area.setEditable(false)
    area.setFont(GlobalProperties.getFont("KIV"))
    // Fully transparent, so the text area takes the option pane's background.
    area.setBackground(new Color(0, 0, 0, 0))
    JOptionPane.showMessageDialog(frame, area, "Error", JOptionPane.ERROR_MESSAGE)
    // showMessageDialog is modal, so ErrorOkCommand is sent only after the user closes the error.
    KIVSystem.sendKIV(ErrorOkCommand())
  }

  override def writeGoal(goal: Either[Goal, String]): Unit = goal match {
    case Left(g) =>
      // The sequent is pretty-printed (possibly truncated), and its differences become ChangedMark
      // markings on the printed context tree. A Right value shows only its text, with no sequent,
      // markings or context.
      val (pe, truncated) = Prettyprint.xpp_trunc(g.sequent, 0, 0, true)
      val ctxt = pe.ctxt.ctxttree
      val markings = PaintTreeBasic.paths_to_markings(PaintTreeBasic.fmaposses_to_paths(g.differences), ctxt,
                                                      ChangedMark, !truncated)
      strategyPanel.setGoal(new jkiv.database.Sequent(Sequent(pe.out.toString, g.sequent, markings, ctxt)))
    case Right(text) =>
      strategyPanel.setGoal(new jkiv.database.Sequent(Sequent(text, null, Nil, null)))
  }

  override def writeHeuristic(label: String, heuristics: List[String], selected: List[String]): Unit =
    // The initial selection holds the indices of the heuristics named in selected: e.g. heuristics
    // a, b, c with selected c, a give 0 and 2. Any button but Cancel sends the chosen names in
    // list order; Cancel or closing sends WriteHeuristicResult(true, Nil).
    new InputWindow(frame, _ => label, Some(heuristics.indices.filter(i => selected.contains(heuristics(i))).toList), false,
                    "Heuristics", heuristics.zipWithIndex, null, List("OK", "Cancel"), true, None) {
      def cancel: Unit = KIVSystem.sendKIV(WriteHeuristicResult(true, Nil))
      def multipleChoices(chosen: List[(String, Int)], buttonname: String): Unit =
        KIVSystem.sendKIV(WriteHeuristicResult(false, chosen.map(_._1)))
      def singleChoice(item: String, index: Int, buttonname: String): Unit = multipleChoices(List((item, index)), buttonname)
      def ownChoice(item: String, buttonname: String): Unit = cancel
    }

  override def writeStatus(status: String): Unit = statusLabel.setText(status)
}

/**
 * Adapters that turn the system's Node and Edge updates into the views that GraphComponent draws.
 */
object KIVWindows {
  /** The development graph of a dialog in which units are chosen (a click selects, Ctrl adds). */
  class ChoiceGraph extends GraphComponent[Unitname, DevgraphNodeView, DevgraphEdgeView] with GraphListener[Unitname] {
    override def update(addNodes: List[Node[Unitname]], removeNodes: List[Unitname],
                        renameOrUpdateNodes: Map[Unitname, Node[Unitname]], addEdges: List[Edge[Unitname]],
                        removeEdges: List[Edge[Unitname]]): Unit = {
      // Each node and edge is cast to the devgraph type and wrapped. Edges in removeEdges are
      // matched by equality of the wrapped views, and the layout is redone after each batch.
      graphView.update(addNodes.map(n => DevgraphNodeView(n.asInstanceOf[DevGraphNode])), removeNodes,
                       renameOrUpdateNodes.map { case (k, v) => (k, DevgraphNodeView(v.asInstanceOf[DevGraphNode])) },
                       addEdges.map(e => DevgraphEdgeView(e.asInstanceOf[DevGraphEdge])),
                       removeEdges.map(e => DevgraphEdgeView(e.asInstanceOf[DevGraphEdge])))
      update()
    }
    override def hideNodes(nodesToHide: Set[Node[Unitname]], hiddenNodeFile: Option[File]): Unit = {
      // Passes None, so hiding units in a choice dialog never writes a file of hidden nodes.
      graphView.hideNodes(nodesToHide.map(n => DevgraphNodeView(n.asInstanceOf[DevGraphNode])), None)
      update()
    }
  }

  /** A theorem in the graph of the axioms that proofs use. */
  case class AxiomNodeView(node: AxiomGraphNode) extends GraphNodeView[String] {
    def id: String = node.id
    def label: String = node.id
    /**
     * Dashed when the node carries no lemma; the fill is yellow for an axiom lemma and white
     * otherwise.
     */
    def dashed: Boolean = node.lemma.isEmpty
    def color: Color = if (node.lemma.exists(_.lemmatype == kiv.lemmabase.Axiomlemma)) new Color(250, 240, 170) else Color.white
  }

  case class AxiomEdgeView(edge: AxiomGraphEdge) extends GraphEdgeView[String] {
    def source: String = edge.source
    def target: String = edge.target
  }

  /**
   * Like ChoiceGraph, for the axiom graph, except that hideNodes passes the file on.
   */
  class AxiomGraph extends GraphComponent[String, AxiomNodeView, AxiomEdgeView] with GraphListener[String] {
    override def update(addNodes: List[Node[String]], removeNodes: List[String], renameOrUpdateNodes: Map[String, Node[String]],
                        addEdges: List[Edge[String]], removeEdges: List[Edge[String]]): Unit = {
      graphView.update(addNodes.map(n => AxiomNodeView(n.asInstanceOf[AxiomGraphNode])), removeNodes,
                       renameOrUpdateNodes.map { case (k, v) => (k, AxiomNodeView(v.asInstanceOf[AxiomGraphNode])) },
                       addEdges.map(e => AxiomEdgeView(e.asInstanceOf[AxiomGraphEdge])),
                       removeEdges.map(e => AxiomEdgeView(e.asInstanceOf[AxiomGraphEdge])))
      update()
    }
    override def hideNodes(nodesToHide: Set[Node[String]], hiddenNodeFile: Option[File]): Unit = {
      graphView.hideNodes(nodesToHide.map(n => AxiomNodeView(n.asInstanceOf[AxiomGraphNode])), hiddenNodeFile)
      update()
    }
  }
}
