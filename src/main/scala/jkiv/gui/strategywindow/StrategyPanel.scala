/*
 * Swing panel for the strategy window, built from a command toolbar, a list of applicable rules,
 * the goal sequent view with a search bar, and a tabbed lemma and heuristics view. User actions
 * become Command objects sent through KIVSystem.sendKIV. State flows back through the
 * GUICommunication observables systemState and currentHeuristics, which the panel subscribes to
 * during construction and leaves in dispose. Rule application and goal popups are gated on the
 * reported system state. Each setGoal call also links the goal area to the current proof tree
 * window so the two can highlight each other.
 */
package jkiv.gui.strategywindow

import javax.swing._
import javax.swing.event.MouseInputAdapter
import jkiv.gui.util.SequentArea
import jkiv.gui.util.PopupListener
import jkiv.gui.util.ExtJPopupMenu
import jkiv.communication.GUICommunication
import kiv.communication._
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import jkiv.GlobalProperties
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.Dimension
import java.awt.Image
import java.awt.BorderLayout
import java.awt.event.ActionListener
import java.awt.event.ActionEvent
import jkiv.KivAction
import jkiv.gui.util.JKivScrollPane
import javax.swing.border.CompoundBorder
import jkiv.KIVSystem
import jkiv.database.UnitData
import kiv.editor.EditorLauncher
import kiv.util.Basicfuns
import kiv.expr.{Op, InstOp, Ap}
import jkiv.gui.util._
import kiv.gui.Scaling
import jkiv.gui.tree.TreePanPanel

object StrategyPanel {

  /**
   * Builds a popup with a single "Configure Heuristics" entry that wraps SelectHeuristicsCommand
   * in a KivAction; when it appears is decided by PopupListener.
   */
  class HeuristicsPopupListener extends PopupListener {
    override protected def createPopupMenu(e:MouseEvent):JPopupMenu = {
      var popup = new ExtJPopupMenu
      popup.add(new KivAction("Configure Heuristics", new SelectHeuristicsCommand()))
      popup
    }
  }

  /**
   * Marks the menu as answered before sending the stored reply number as a GoalPopupResult.
   */
  class PopupMenuActionListener(private val popupmenu:ExtJPopupMenu, private val reply:Int) extends ActionListener {
    def actionPerformed(e:ActionEvent) = {
      popupmenu.setAnswered
      KIVSystem.sendKIV(new GoalPopupResult(reply))
    }
  }
}

import StrategyPanel._

class StrategyPanel(private var unit:UnitData) extends JKivPanel {

  /**
   * Each toolbar button holds one command instance, created at construction and sent again on
   * every click.
   */
  private val saveButton = createToolBarButton(GlobalProperties.saveImg,
					       "Saves the theorembase.",
					       FileSaveCommand())

  private val editButton = createToolBarButton(GlobalProperties.editImg,
					       "Opens the sequent file in Eclipse.",
					       EditSequentsFileCommand(None))

  private val loadButton = createToolBarButton(GlobalProperties.loadTheoremsImg,
					       "Adds or changes theorems of the theorem base by loading from sequents file.",
					       LoadTheoremsCommand())
  private val reloadAllButton = createToolBarButton(GlobalProperties.reloadAllImg,
					       "Reloads specification and theorems from file.",
					       ReloadUnitFullCommand(None))

  private val closeButton = createToolBarButton(GlobalProperties.closeImg,
    "Close Proof", CloseProofCommand())

  private val backtrackButton = createToolBarButton(GlobalProperties.undoImg,
    "Undo last command. (You can take back a 'Prune' as well!)", BacktrackCommand())

  private val treeButton = createToolBarButton(GlobalProperties.proofTreeImg,
    "Shows the current proof tree.", new ShowCurrentTreeCommand())

  private val previousButton = createToolBarButton(GlobalProperties.previousImg,
    "Switches to the previous goal.", PreviousGoalCommand())

  private val nextButton = createToolBarButton(GlobalProperties.nextImg,
    "Switches to the next goal.", NextGoalCommand())

  /**
   * Clicking sends the requested state and then reverts the selection, so the button only shows
   * what KIV reports back through updateHeuristics. Ctrl+H anywhere in the focused window
   * simulates a click, and the right-click popup opens heuristics configuration.
   */
  private val heuristicsToogle = {
    val result = createToolBarToggleButton(GlobalProperties.heuristicsOffImg, null)
    val toggleAction = new ActionListener() {
      override def actionPerformed(e:ActionEvent):Unit = {
        KIVSystem.sendKIV(EnableHeuristicsCommand(result.isSelected))
        result.setSelected(!result.isSelected) // undo the toggle; updateHeuristics sets the actual state
      }
    }
    result.addActionListener(toggleAction)
    result.addMouseListener(new HeuristicsPopupListener())
    val ks = KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK)
    result.registerKeyboardAction(new ActionListener() {
      override def actionPerformed(e:ActionEvent):Unit = result.doClick()
    }, ks, JComponent.WHEN_IN_FOCUSED_WINDOW)
    result
  }

  /**
   * Buttons appear left to right in the order they are added, and separators split them into
   * groups.
   */
  private val toolbar = new JKivToolBar()
  toolbar.setBackground("StrategyFrame.BG")
  toolbar.setFloatable(false)
  toolbar.add(saveButton)
  toolbar.addSeparator()
  toolbar.add(editButton)
  toolbar.add(loadButton)
  toolbar.add(reloadAllButton)
  toolbar.add(closeButton)
  toolbar.addSeparator()
  toolbar.add(backtrackButton)
  toolbar.addSeparator()
  toolbar.add(previousButton)
  toolbar.add(nextButton)
  toolbar.addSeparator()
  toolbar.add(heuristicsToogle)
  toolbar.addSeparator()
  toolbar.add(treeButton)

  /**
   * Holds the names of the rules offered for the current goal; its size also drives isOpenProof
   * and gates the goal popup.
   */
  val ruleListModel = new DefaultListModel[String]()
  val ruleList = new JKivList[String](ruleListModel);
  ruleList.setFont("Rule")
  ruleList.setBackground("StrategyFrame.Rules.BG")
  ruleList.setForeground("StrategyFrame.Rules.FG")
  ruleList.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2))
  // The prototype value fixes the cell size instead of measuring every entry.
  ruleList.setPrototypeCellValue("insert rewrite lemma ++")
  ruleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
  ruleList.setSelectionForeground("StrategyFrame.Rules.Slct.FG")
  ruleList.setSelectionBackground("StrategyFrame.Rules.Slct.BG")
  ruleList.addMouseListener(new RuleAction())

  /**
   * Shared by the Enter key and the popup "Apply" item; it does nothing unless the system is Idle,
   * so no rule is sent while KIV is busy.
   */
  val applyAction =
    new AbstractAction() {
      override def actionPerformed(e: ActionEvent) = {
        if (GUICommunication.systemState.getValue == Idle) applyRule()
      }
    }

  /**
   * Registered WHEN_IN_FOCUSED_WINDOW, so Enter applies the selected rule even when another
   * component in the window has focus.
   */
  val ksx =   KeyStroke.getKeyStroke('\n')
  ruleList.registerKeyboardAction(applyAction, ksx, JComponent.WHEN_IN_FOCUSED_WINDOW)

  private val rules = new JKivScrollPane(ruleList)
  private val rulesPopup:ExtJPopupMenu = new ExtJPopupMenu
  private val applyMenu = new JKivMenuItem("Apply  ")
  applyMenu.addActionListener(applyAction)
  rulesPopup.add(applyMenu)

  private val goalarea = new SequentArea
  val searchPanel = new SearchPanel(goalarea)
  private val goalpane = new JKivScrollPane(goalarea)
  /**
   * Attached to each displayed sequent as its observer link, but only in expert mode.
   */
  private var linkGUI = new StringGUI("Link", "")

  /**
   * createGoalArea reads goalpane and searchPanel, so it must run after those fields; the class
   * body initializes in order, and moving this line earlier would hand it nulls. With a geometry
   * scale of 1.5 the area becomes 1800 by 750 pixels.
   */
  val goalArea = createGoalArea
  val w = (1200 * Scaling.geometryscale).asInstanceOf[Int]
  val h = (500 * Scaling.geometryscale).asInstanceOf[Int]
  goalArea.setSize(new Dimension(w, h))
  goalArea.setPreferredSize(new Dimension(w, h))

  setLayout(new BorderLayout(4, 4))
  setBorder(new CompoundBorder(
    BorderFactory.createRaisedBevelBorder(),
    BorderFactory.createEmptyBorder(3, 3, 3, 3)
  ))
  add(rules, BorderLayout.WEST)

  val heuPanel = new HeuristicPanel
  heuPanel.setBackground("HeuristicPanel.BG")
  heuPanel.setForeground("HeuristicPanel.FG")

  val rulesPanel = new LemmaListPanel(unit)
  val tabbedPane = new JKivTabbedPane()
  tabbedPane.setFont(GlobalProperties.getFont("Label"))
  tabbedPane.setBackground("LemmaListPanel.BG")
  tabbedPane.setForeground("LemmaListPanel.FG")
  tabbedPane.addTab("Lemmas", null, rulesPanel, "Lemmas")
  tabbedPane.addTab("Heuristics", null, heuPanel, "Heuristics")

  val goalsLemmas = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, goalArea, tabbedPane)
  goalsLemmas.setBackground(GlobalProperties.getColor("UnitPanel.BG"))
  // Gives the goal area 90% of any extra width and the lemma tabs the remaining 10%.
  goalsLemmas.setResizeWeight(0.9d)
  add(goalsLemmas, BorderLayout.CENTER)

  add(toolbar, BorderLayout.NORTH)
  setBackground("StrategyFrame.BG")

  /**
   * Shows the default cursor over the goal when Idle and the wait cursor in every other state.
   */
  private val updateSystemState =
    (systemState : SystemState) => {
      if (systemState == Idle) {
        goalarea.setCursor(GlobalProperties.DefaultCursor);
      } else {
        goalarea.setCursor(GlobalProperties.WaitCursor);
      }
    }
  GUICommunication.systemState += updateSystemState

  /**
   * Removes both subscriptions; without this the observables keep calling into a discarded panel.
   */
  def dispose(): Unit = {
    GUICommunication.currentHeuristics -= updateHeuristics
    GUICommunication.systemState -= updateSystemState
  }

  /**
   * Acts only when the unit actually changes: it empties the rule list and shows an empty sequent,
   * then stores the new unit.
   */
  def switchUnit(u: UnitData) = {
    if (unit != u) {
      clearCommandList()
      setGoal(new jkiv.database.Sequent(new kiv.communication.Sequent("", null, Nil, null)))
      unit = u
    }
  }

  /**
    * Opens/Focuses the Proof Tree of the currently selected proof attempt of the currently selected unit.
    */
  def showCurrentTree() {
    // Goes through the button so that its disabled state suppresses the action.
    if (treeButton.isEnabled)
      treeButton.doClick()
  }

  /**
   * Wraps a fixed Command in a listener that sends it on each click.
   */
  private def createToolBarButton(icon:Image, toolTipLbl:String, command:Command):JButton =
    createToolBarButton(icon, toolTipLbl, new ActionListener() {
      override def actionPerformed(e:ActionEvent) = KIVSystem.sendKIV(command)
    })

  private def createToolBarButton(icon:Image, toolTipLbl:String, action:ActionListener):JButton = {
    var button = new JKivButton(new ImageIcon(icon))
    button.setToolTipText(toolTipLbl)
    button.setForeground("StrategyFrame.ToolBar.Button.FG")
    button.setBackground("StrategyFrame.ToolBar.Button.BG")
    button.addActionListener(action)
    button
  }

  private def createToolBarToggleButton(icon:Image, toolTipLbl:String):JKivToggleButton = {
    var button = new JKivToggleButton(new ImageIcon(icon))
    button.setToolTipText(toolTipLbl)
    button.setForeground("StrategyFrame.ToolBar.Button.FG")
    button.setBackground("StrategyFrame.ToolBar.Button.BG")
    button
  }

  /**
   * Receives (enabled, description); for example (true, "x") selects the button, sets the "on"
   * icon and produces the tooltip "Current Selection:\n  x (on)".
   */
  private val updateHeuristics = { hei:(Boolean, String) =>
    heuristicsToogle.setSelected(hei._1) // has NO effect on actionlisteners!

    val (icon, onoffstring) =
      if (hei._1) (new ImageIcon(GlobalProperties.heuristicsOnImg), " (on)")
      else (new ImageIcon(GlobalProperties.heuristicsOffImg), " (off)")
    heuristicsToogle.setIcon(icon)

    heuristicsToogle.setToolTipText("Current Selection:\n  " + hei._2 + onoffstring)
  }
  // Must follow the definition of updateHeuristics, because a val used before its initializer runs
  // is still null.
  GUICommunication.currentHeuristics += updateHeuristics

  /**
   * The tree button is only ever disabled here (when close is false); enabling it is left to
   * setCurrentTree.
   */
  def enableButtons(save:Boolean, close:Boolean, backtrack:Boolean, prevnext:Boolean) = {
    saveButton.setEnabled(save)

    closeButton.setEnabled(close)
    if (!close) treeButton.setEnabled(false)
    backtrackButton.setEnabled(backtrack)

    previousButton.setEnabled(prevnext)
    nextButton.setEnabled(prevnext)
  }

  /**
   * True means the tree window already shows the current tree, so the button is disabled.
   */
  def setCurrentTree(curTree:Boolean) = {
    treeButton.setEnabled(!curTree)
  }

  /**
   * A double click also delivers a click-count-1 event first, so applyTree runs before applyRule.
   */
  class RuleAction extends MouseAdapter {
    override def mouseClicked(e:MouseEvent) = {
      if (e.getClickCount == 1) applyTree()
      if (e.getClickCount >= 2 && GUICommunication.systemState.getValue == Idle)
        applyRule()
    }
    /**
     * Selects the row under the pointer on every button press, including right clicks, but only in
     * the Idle or Input state; the popup then opens only for a popup trigger on a selected row.
     */
    override def mousePressed(e:MouseEvent):Unit = {
      if (GUICommunication.systemState.getValue != Idle &&
          GUICommunication.systemState.getValue != Input) return

      ruleList.setSelectedIndex(ruleList.locationToIndex(e.getPoint))
      if (e.isPopupTrigger && ruleList.getSelectedIndex != -1) {
        var rulename = ruleList.getSelectedValue
        rulesPopup.show(ruleList, e.getX, e.getY)
      }
    }
  }

  /**
   * Sends the selected rule name; with no selection the index is -1 and nothing is sent.
   */
  def applyRule(): Unit = {
    val i = ruleList.getSelectedIndex
    if (i >= 0) {
      KIVSystem.sendKIV(new ApplyRuleCommand(ruleListModel.get(i)))
    }
  }

  def applyTree(): Unit = {
    val i = ruleList.getSelectedIndex
    // a single click currently triggers no action
    if (i < 0) return
  }

  def clearCommandList(): Unit = ruleListModel.clear

  def addCommand(s:String): Unit = ruleListModel.addElement(s)

  /**
   * True while the list holds any rules, which this panel treats as a proof being open.
   */
  def isOpenProof(): Boolean = ruleListModel != null && ruleListModel.size > 0

  /**
   * Pointer coordinates of the most recent goal popup, recorded in maybeShowPopup.
   */
  var lcx, lcy : Int = _

  private def createGoalArea() : JComponent = {
    goalpane.getViewport().setBackground(GlobalProperties.getColor("StrategyFrame.Goal.BG"))
    val goalPanel = new JKivPanel()
    goalPanel.setLayout(new BorderLayout())
    goalPanel.add(goalpane, BorderLayout.CENTER)
    goalPanel.add(searchPanel, BorderLayout.SOUTH)
    val goalAction = new MouseInputAdapter() {

      // The popup is checked on both press and release because platforms differ in which event
      // counts as the popup trigger.
      override def mousePressed(e:MouseEvent): Unit = {
        if (e.isPopupTrigger()) {
          maybeShowPopup(e)
        } else if (e.getButton() == MouseEvent.BUTTON1 && e.isControlDown()) {
          // ctrl-click: jump to the definition of the operation under the mouse
          val seq = goalarea.getSequent.getSequent
          val path = getPathUnderMouse(e)
          // Uses the first entry found for the path and accepts an instantiated operation either
          // alone or applied to arguments; any other expression ends the click without action.
          val op = Basicfuns.orl(seq.find_expr_to_path(path)._1,return) match {
            case (InstOp(o:Op,_),_) :: _ => o
            case (Ap(InstOp(o:Op,_),_),_) :: _ => o
            case _ => return
          }
          // The definition is looked up in the current unit's specification file under the working
          // directory.
          val file = kiv.fileio.file.pwd + "/specs/" + GUICommunication.currentUnit.getValue.unitname.name + "/specification.utf8"
          EditorLauncher.gotoDefinition(file, op)
        }
      }
      override def mouseReleased(e:MouseEvent) = {
        if (e.isPopupTrigger())
          maybeShowPopup(e);
      }

      // viewToModel maps the pointer to a text offset, and ctree_path turns that offset into a
      // path in the printed sequent tree.
      private def getPathUnderMouse(e : MouseEvent) = {
        val index = goalarea.viewToModel(e.getPoint)
        kiv.printer.PPContext.ctree_path(goalarea.getSequent.getContext(), index)._2
      }

      private def maybeShowPopup(e : MouseEvent) = {
        if (GUICommunication.systemState.getValue == Idle && ruleListModel.size != 0) {
          lcx = e.getX()
          lcy = e.getY()
          // a selection over several formulas asks for the menu of them all
          val ctx = goalarea.getSequent.getContext()
          // Maps every offset in the selection to its path, keeps paths of length 3 or more cut to
          // their first three elements, and removes duplicates; a selection across two formulas
          // yields two prefixes and the multiple popup, while an empty selection yields none and
          // falls back to the popup at the mouse.
          val paths = (goalarea.getSelectionStart until goalarea.getSelectionEnd).toList
            .map(kiv.printer.PPContext.ctree_path(ctx, _)._2).filter(_.length >= 3).map(_.take(3)).distinct
          if (paths.length > 1) KIVSystem.sendKIV(OpenGoalMultiplePopupCommand(e.isShiftDown, paths))
          else KIVSystem.sendKIV(new OpenGoalPopupCommand(e.isShiftDown, getPathUnderMouse(e)))
        }
      }

    }
    goalarea.addMouseListener(goalAction)
    goalPanel
  }

  def resetGoal = goalarea.resetSequent
  /**
   * When the current tree window has changed, the old one is detached and the new one gets this
   * goal area along with its highlight callback.
   */
  def setGoal(sequent:jkiv.database.Sequent):Unit = {
    goalarea.setSequent(sequent)
    if (GlobalProperties.getExpertMode && sequent != null) sequent.setObserverLink(linkGUI)

    var newTree = TreePanPanel.getCurrentTreeWindow
    if (newTree != oldTree && newTree != null) {
      if (oldTree != null) oldTree.strategySequentArea = null
      oldTree = newTree
      newTree.strategySequentArea = goalarea
      goalarea.globalHighlightCallback = newTree.highlightGlobal _
    }
  }

  /**
   * Tree window last linked in setGoal; null until a tree window is first found.
   */
  private var oldTree:TreePanPanel = null

  /**
   * Adds the menu to the goal area before showing it 10 pixels below the requested point.
   */
  def showPopupMenu(p: ExtJPopupMenu, x:Int, y:Int) = {
    goalarea.add(p)
    p.show(goalarea, x, y+10)
  }

}
