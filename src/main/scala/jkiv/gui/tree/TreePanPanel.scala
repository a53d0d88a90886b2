package jkiv.gui.tree

import java.awt.{BasicStroke, Color, Dimension, Graphics, Graphics2D, Rectangle, RenderingHints}
import java.awt.event.{KeyAdapter, KeyEvent, MouseAdapter, MouseEvent}
import javax.swing.{JMenuItem, JPanel, JPopupMenu}

import jkiv.{GlobalProperties, KIVSystem, KivAction}
import jkiv.database.Sequent
import jkiv.gui.SeqWindow
import jkiv.gui.tree.treeobjects.Text
import jkiv.gui.util.SequentArea
import kiv.communication._
import kiv.expr.Expr
import kiv.gui.PTTreeinfo
import kiv.proof.History

/**
 * Draws a proof tree (a TreeData: boxes, lines, texts, the rectangle of the node selected) and
 * passes the clicks to its PTTreeinfo: left shows the sequent of the node in the tree's sequent
 * window, middle (or Shift) in a new window, right selects the node and asks for its menu. The
 * arrow keys move the selection. The sequent windows of the tree and the goal of the strategy
 * window (strategySequentArea) share one highlighted expression.
 */
class TreePanPanel(val treeid: Int) extends JPanel {
  private var data: TreeData = null
  private var colors: List[Color] = Nil
  private var rectangle: Rectangle = null
  private var freeTexts: List[Text] = Nil
  private var infoWindows: List[SeqWindow] = Nil
  private var mainWindow: SeqWindow = null
  private var lastHighlight: Expr = null
  /** The answer to the last request for the menu of a node (TreeNodeInfoEvent). */
  var nodeInfo: (Boolean, Option[History], Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) =
    (false, None, false, false, false, false, false, false, false)
  var strategySequentArea: SequentArea = null
  /** Whether the window stays open when the current proof is closed (KeepTreeCommand). */
  private var kept = false

  setBackground(GlobalProperties.getColor("Tree.BG"))
  setFocusable(true)

  def treeinfo: PTTreeinfo = if (data == null) null else data.treeinfo
  def isCurrent: Boolean = data != null && data.current

  private def ask(f: PTTreeinfo => Unit): Unit =
    if (treeinfo != null) try f(treeinfo) catch { case e: Exception => e.printStackTrace() }

  addMouseListener(new MouseAdapter {
    override def mousePressed(e: MouseEvent): Unit = {
      requestFocusInWindow()
      if (e.isPopupTrigger) popup(e)
      else if (e.getButton == MouseEvent.BUTTON2 || e.isShiftDown) ask(_.print_newsequent(e.getX, e.getY))
      else if (e.getButton == MouseEvent.BUTTON1) ask(_.print_sequent(e.getX, e.getY))
    }
    override def mouseReleased(e: MouseEvent): Unit = if (e.isPopupTrigger) popup(e)
    private def popup(e: MouseEvent): Unit = ask { ti =>
      ti.print_nosequent(e.getX, e.getY)
      ti.request_popup()
    }
  })

  addKeyListener(new KeyAdapter {
    override def keyPressed(e: KeyEvent): Unit = e.getKeyCode match {
      case KeyEvent.VK_UP => ask(_.move_rect("up", true))
      case KeyEvent.VK_DOWN => ask(_.move_rect("down", true))
      case KeyEvent.VK_LEFT => ask(_.move_rect("left", true))
      case KeyEvent.VK_RIGHT => ask(_.move_rect("right", true))
      case _ =>
    }
  })

  def setTreeData(td: TreeData): Unit = {
    data = td
    td.data match {
      case TreeDataBegin(_, allcolors) => colors = allcolors.map(GlobalProperties.getColor)
      case _ =>
    }
    rectangle = Option(td.rectangle).map(r => new Rectangle(r.xcoord, r.ycoord, r.width, r.height)).orNull
    setPreferredSize(new Dimension(td.width, td.height))
    revalidate()
    repaint()
  }

  def setRectangle(x: Int, y: Int, w: Int, h: Int): Unit = { rectangle = new Rectangle(x, y, w, h); repaint() }
  def removeRectangle(): Unit = { rectangle = null; repaint() }

  /** Scrolls the point into the middle of the view. */
  def focus(x: Int, y: Int): Unit = {
    val v = getVisibleRect
    scrollRectToVisible(new Rectangle(x - v.width / 2, y - v.height / 2, v.width, v.height))
  }

  /** The window that shows the sequents of the nodes clicked. */
  def showSequent(title: String, comment: String, seq: Sequent): Unit = {
    if (mainWindow == null) {
      mainWindow = new SeqWindow(this, title, comment, seq)
      mainWindow.setIsMain(true)
      mainWindow.setSize(700, 400)
      mainWindow.setLocationRelativeTo(this)
    }
    mainWindow.setTitle(title)
    mainWindow.setComment(comment)
    mainWindow.setSequent(seq)
    mainWindow.highlightGlobal(null, lastHighlight)
    mainWindow.setVisible(true)
  }

  /** A new window with the sequent of the node at (x, y), which is marked with label. */
  def showNewSequent(title: String, label: String, color: Color, comment: String, seq: Sequent, x: Int, y: Int): Unit = {
    val text = if (label == null || label == "") null else new Text(x, y, label, color)
    if (text != null) freeTexts ::= text
    val w = new SeqWindow(this, title, comment, seq, x, y, label, text)
    w.setComment(comment)
    w.setSize(600, 300)
    w.setLocationRelativeTo(this)
    infoWindows ::= w
    w.highlightGlobal(null, lastHighlight)
    w.setVisible(true)
    repaint()
  }

  def removeFreeText(t: Text): Unit = { freeTexts = freeTexts.filterNot(_ eq t); repaint() }
  def removeInfoWindow(w: SeqWindow): Unit = infoWindows = infoWindows.filterNot(_ eq w)

  /** Highlights expr in every sequent shown for this tree (expr again: the highlight goes). */
  def highlightGlobal(expr: Expr): Unit = {
    val old = lastHighlight
    lastHighlight = if (expr == old) null else expr
    (Option(mainWindow).toList ::: infoWindows).foreach(_.highlightGlobal(old, lastHighlight))
    if (strategySequentArea != null) strategySequentArea.applyGlobalHighlight(old, lastHighlight)
  }

  /** Closes the sequent windows of the tree. */
  def disposeWindows(): Unit = {
    infoWindows.foreach(_.disposeNoRemove())
    infoWindows = Nil
    if (mainWindow != null) mainWindow.disposeNoRemove()
    mainWindow = null
  }

  /** The menu of the node selected, with the entries that nodeInfo allows. */
  def showPopup(): Unit = {
    val (prune, history, switch, ginfo, _, collapsed, collapseable, _, _) = nodeInfo
    val menu = new JPopupMenu()
    def item(name: String, enabled: Boolean)(f: => Unit): Unit = {
      val mi = new JMenuItem(name)
      mi.setEnabled(enabled)
      mi.addActionListener(_ => f)
      menu.add(mi)
    }
    item("View Sequent", true)(ask(_.tree_view_sequent(true)))
    item("Switch Goal", switch && isCurrent)(KIVSystem.sendKIV(SwitchGoalCommand(treeid)))
    item("Prune Tree", prune && isCurrent)(KIVSystem.sendKIV(PruneTreeCommand(treeid, None)))
    item("Show History", history.isDefined)(ask(_.tree_show_history()))
    item("Show Goalinfo", ginfo)(ask(_.tree_show_goalinfo()))
    item(if (collapsed) "Expand" else "Collapse", collapseable)(KIVSystem.sendKIV(CollapseTreeCommand(treeid)))
    item("Replay Tree", !isCurrent)(KIVSystem.sendKIV(ReplayTreeCommand(treeid)))
    item("Make Lemma", prune)(KIVSystem.sendKIV(MakeLemmaCommand(treeid, None)))
    def action(name: String, enabled: Boolean, cmd: Command): JMenuItem = {
      val mi = new JMenuItem(new KivAction(name, cmd))
      mi.setEnabled(enabled)
      menu.add(mi)
    }
    menu.addSeparator()
    action("Apply as Proof Lemma", isCurrent, ApplyProofLemmaCommand(treeid))
    action("Goal Again with Induction Hypothesis", prune && isCurrent, GoalAgainWithIndhypCommand())
    action("Replay from Here", prune && !isCurrent, new ReplayAdjustRuleTreeCommand(treeid))
    action("Mark Rules...", true, MarkRulesCommand(treeid))
    action("Mark Simplifier Rules", true, MarkSimprulesCommand(treeid))
    action(if (kept) "Close with the Proof" else "Keep Open after the Proof", !isCurrent, KeepTreeCommand(treeid, !kept))
      .addActionListener(_ => kept = !kept)
    val p = if (rectangle != null) (rectangle.x + rectangle.width, rectangle.y) else (10, 10)
    menu.show(this, p._1, p._2)
  }

  override def paintComponent(g0: Graphics): Unit = {
    super.paintComponent(g0)
    if (data == null) return
    val g = g0.asInstanceOf[Graphics2D]
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setFont(GlobalProperties.getFont("Label"))
    def color(i: Int) = if (i >= 0 && i < colors.length) colors(i) else Color.black
    g.setStroke(new BasicStroke(math.max(1, data.linewidth).toFloat))
    for (l <- data.linelist) {
      g.setColor(color(l.color))
      g.drawLine(l.src_x, l.src_y, l.trg_x, l.trg_y)
      if (l.arrowp) {
        val a = math.atan2(l.trg_y - l.src_y, l.trg_x - l.src_x)
        for (d <- List(0.4, -0.4))
          g.drawLine(l.trg_x, l.trg_y, (l.trg_x - 8 * math.cos(a + d)).toInt, (l.trg_y - 8 * math.sin(a + d)).toInt)
      }
    }
    val fm = g.getFontMetrics
    for (n <- data.nodelist) {
      g.setColor(color(n.color))
      n.typ match {
        case 'n' => g.fillOval(n.x, n.y, n.w, n.h)
        case 'x' => g.fillRect(n.x, n.y, n.w, n.h)
        case _ => g.drawOval(n.x, n.y, n.w, n.h); g.fillOval(n.x + n.w / 4, n.y + n.h / 4, n.w / 2, n.h / 2)
      }
      if (n.typ != 'n' && n.seqno > 0) g.drawString(n.seqno.toString, n.x + n.w / 2 - fm.stringWidth(n.seqno.toString) / 2, n.y - 2)
      if (n.comment != "") {
        g.setColor(Color.black)
        g.drawString(n.comment, n.x + n.w + 4, n.y + n.h)
      }
    }
    g.setColor(Color.black)
    // texts right of a node follow its comment and each other
    var right = Map[Int, Int]()
    for (t <- data.abovenextlist)
      if (t.above) g.drawString(t.text, t.x, t.y - 2)
      else {
        val x = right.getOrElse(t.nodeno, t.x + data.nodelist.find(n => n.nodeno == t.nodeno && n.comment != "")
                                                    .map(n => fm.stringWidth(n.comment) + 8).getOrElse(0))
        g.drawString(t.text, x, t.y)
        right += t.nodeno -> (x + fm.stringWidth(t.text) + 8)
      }
    for (t <- freeTexts) {
      g.setColor(t.color)
      g.drawString(t.text, t.x, t.y)
    }
    if (rectangle != null) {
      g.setColor(GlobalProperties.getColor("Tree.CurrentGoal"))
      g.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height)
    }
  }
}

object TreePanPanel {
  /** The tree window that shows the proof being worked on; null if none. */
  @volatile var currentTreeWindow: TreePanPanel = null

  def getCurrentTreeWindow: TreePanPanel = currentTreeWindow
}
