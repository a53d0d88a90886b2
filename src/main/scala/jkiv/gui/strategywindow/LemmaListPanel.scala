/*
 * Shows a unit's lemmas as a JTree built by LemmaTreeNode.makeTree and turns clicks into system
 * commands. update points LemmaTreeNode at the unit's directory, loads the saved states, syncs the
 * three check boxes from them and keeps its arguments in last; rebuild then makes a new model from
 * last and reopens nodes. The boxes and search field write into LemmaTreeNode's shared fields
 * before rebuilding, and a user's expand or collapse is written back at once.
 */
package jkiv.gui.strategywindow

import java.awt.BorderLayout
import java.awt.event.{MouseAdapter, MouseEvent}
import java.io.File
import javax.swing.{JCheckBox, JPanel, JPopupMenu, JTree}
import javax.swing.event.{TreeExpansionEvent, TreeExpansionListener}
import javax.swing.tree.{DefaultTreeModel, TreePath}

import jkiv.{GlobalProperties, KIVSystem, KivAction}
import jkiv.database.UnitData
import jkiv.gui.util.{JKivLabel, JKivPanel, JKivScrollPane, JKivTextField}
import kiv.communication.{ApplyHotLemmaCommand, ApplyLemmaCommand, ViewSpecLemmaCommand, ViewSpecTheoremCommand}
import kiv.lemmabase.{Lemmabase, Speclemmabase}
import kiv.project.Devgraph

/**
 * The lemmas that a proof of the unit can use: its own and those of the specifications below, as
 * a tree (LemmaTreeNode) whose shown and expanded parts are kept in the unit's directory. A double
 * click applies a lemma to the current goal; the field above searches the lemmas by name.
 */
class LemmaListPanel(private var unit: UnitData) extends JKivPanel {
  /**
   * The arguments of the latest update, which rebuild reads; while it is None, rebuild does
   * nothing.
   */
  private var last: Option[(String, Devgraph, Lemmabase, List[Speclemmabase])] = None
  /**
   * The model has a null root until the first rebuild; with the root hidden, its children show as
   * top rows with handles.
   */
  private val tree = new JTree(new DefaultTreeModel(null))
  tree.setFont(GlobalProperties.getFont("KIV"))
  tree.setRootVisible(false)
  tree.setShowsRootHandles(true)

  private val searchField = new JKivTextField()
  private val showAll = new JCheckBox("Show all")
  private val hideSimp = new JCheckBox("Hide simplifier rules")
  private val hideLib = new JCheckBox("Hide libraries")

  /**
   * True while rebuild expands paths itself, so the expansion listener does not store those
   * expansions as user choices.
   */
  private var rebuilding = false

  setLayout(new BorderLayout(2, 2))
  private val top = new JPanel(new BorderLayout(2, 2))
  top.setOpaque(false)
  top.add(new JKivLabel("Search: "), BorderLayout.WEST)
  top.add(searchField, BorderLayout.CENTER)
  private val flags = new JPanel()
  flags.setOpaque(false)
  List(showAll, hideSimp, hideLib).foreach { cb =>
    cb.setOpaque(false)
    cb.setFont(GlobalProperties.getFont("Label"))
    flags.add(cb)
  }
  add(top, BorderLayout.NORTH)
  add(new JKivScrollPane(tree), BorderLayout.CENTER)
  add(flags, BorderLayout.SOUTH)

  // Fires on Enter; unlike the check boxes below, the search string is not saved with the states.
  searchField.addActionListener(_ => { LemmaTreeNode.searchStr = searchField.getText; rebuild() })
  showAll.addActionListener(_ => { LemmaTreeNode.showAll = showAll.isSelected; LemmaTreeNode.saveStates(); rebuild() })
  hideSimp.addActionListener(_ => { LemmaTreeNode.hideSimpRules = hideSimp.isSelected; LemmaTreeNode.saveStates(); rebuild() })
  hideLib.addActionListener(_ => { LemmaTreeNode.hideLibrary = hideLib.isSelected; LemmaTreeNode.saveStates(); rebuild() })

  tree.addTreeExpansionListener(new TreeExpansionListener {
    private def save(e: TreeExpansionEvent, expanded: Boolean): Unit = if (!rebuilding)
      e.getPath.getLastPathComponent match {
        case n: LemmaTreeNode =>
          LemmaTreeNode.saveExpState(n, expanded)
          LemmaTreeNode.saveStates()
        case _ =>
      }
    override def treeExpanded(e: TreeExpansionEvent): Unit = save(e, true)
    override def treeCollapsed(e: TreeExpansionEvent): Unit = save(e, false)
  })

  tree.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit = if (e.getClickCount == 2) {
      val path = tree.getPathForLocation(e.getX, e.getY)
      if (path != null) path.getLastPathComponent match {
        // A lemma of the unit itself is applied by name alone; one from a specification below also
        // sends specification and instance, with the instance "<uninstantiated>" sent as an empty
        // string.
        case n: LemmaNode if n.isToplevelLemma => KIVSystem.sendKIV(ApplyLemmaCommand(n.toString))
        case n: LemmaNode =>
          val (spec, inst) = LemmaTreeNode.getSpecInstName(n)
          KIVSystem.sendKIV(ApplyHotLemmaCommand(n.toString, spec, if (inst == "<uninstantiated>") "" else inst))
        case _ =>
      }
    }
    // Both press and release are checked because which one is the popup trigger depends on the
    // platform.
    override def mousePressed(e: MouseEvent): Unit = viewPopup(e)
    override def mouseReleased(e: MouseEvent): Unit = viewPopup(e)
    /** A lemma of a specification below shows itself from its popup. */
    private def viewPopup(e: MouseEvent): Unit = if (e.isPopupTrigger) {
      val path = tree.getPathForLocation(e.getX, e.getY)
      if (path != null) path.getLastPathComponent match {
        case n: LemmaNode if !n.isToplevelLemma =>
          val (spec, inst) = LemmaTreeNode.getSpecInstName(n)
          val popup = new JPopupMenu()
          // An uninstantiated lemma is viewed as a theorem of its specification, otherwise by
          // lemma, specification and instance.
          popup.add(new KivAction("View", if (inst == "<uninstantiated>") ViewSpecTheoremCommand(spec, n.toString)
                                          else ViewSpecLemmaCommand(n.toString, spec, inst)))
          popup.show(tree, e.getX, e.getY)
        case _ =>
      }
    }
  })

  def switchUnit(u: UnitData): Unit = unit = u

  /** Shows the lemmas of the unit specname (whose files are in directory). */
  def update(specname: String, directory: File, devgraph: Devgraph, base: Lemmabase, specbases: List[Speclemmabase]): Unit = {
    // directory must be set before loadStates; setSelected fires no action events, so syncing the
    // boxes neither saves nor rebuilds.
    LemmaTreeNode.directory = directory
    LemmaTreeNode.loadStates(directory, specname, base, specbases)
    showAll.setSelected(LemmaTreeNode.showAll)
    hideSimp.setSelected(LemmaTreeNode.hideSimpRules)
    hideLib.setSelected(LemmaTreeNode.hideLibrary)
    last = Some((specname, devgraph, base, specbases))
    rebuild()
  }

  /**
   * An inner node is expanded when a search is active, its saved state is true, or its path count
   * is at most 2: a child of the hidden root has count 2 and opens, while a node one level deeper
   * (count 3) stays closed unless saved open.
   */
  private def rebuild(): Unit = for ((specname, dvg, base, specbases) <- last) {
    rebuilding = true
    // The finally clears rebuilding even if makeTree throws, so later user expansions are still
    // saved.
    try {
      val root = LemmaTreeNode.makeTree(specname, base, specbases, dvg)
      tree.setModel(new DefaultTreeModel(root))
      def expand(path: TreePath): Unit = path.getLastPathComponent match {
        case n: LemmaTreeNode if !n.isLeaf =>
          if (LemmaTreeNode.searchStr != "" || LemmaTreeNode.getState(n).contains(true) || path.getPathCount <= 2)
            tree.expandPath(path)
          for (i <- 0 until n.getChildCount) expand(path.pathByAddingChild(n.getChildAt(i)))
        case _ =>
      }
      expand(new TreePath(root))
    } finally rebuilding = false
  }
}
