/*
 * Displays the development graph of units, turns graph-listener notifications into node and edge
 * views, and turns mouse clicks on the graph into commands sent through KIVSystem.sendKIV. Model
 * changes flow through update and hideNodes: each DevGraphNode or DevGraphEdge is wrapped in a
 * fresh view, passed to graphView, and the component is redrawn. A double click on a node picks a
 * command from the unit's status, and a left click selects the node. A right click opens a popup
 * built from the static entry tables in the companion object. Unit entries pair a test with a
 * command builder, both applied to the clicked node and the current selection.
 */
package jkiv.devgraph
import java.awt.event.{ ActionListener, MouseListener, MouseEvent, ActionEvent }
import java.io.File

import jkiv.{ KIVSystem, GlobalProperties }
import jkiv.graph.GraphComponent
import jkiv.gui.menu.JKivMenu
import jkiv.gui.util.JKivMenuItem
import javax.swing.{ JPopupMenu, JMenuItem }

import kiv.communication._
import kiv.project.{ Unitname, Specname }

/** Development graph component that shows context menus for units and for the project. */
class DevgraphMenu extends GraphComponent[Unitname, DevgraphNodeView, DevgraphEdgeView] with GraphListener[Unitname] with MouseListener {
  // The component listens to its own mouse events, so the click handling below needs no outside
  // wiring.
  addMouseListener(this)

  override def update(addNodes: List[Node[Unitname]], removeNodes: List[Unitname], renameOrUpdateNodes: Map[Unitname, Node[Unitname]], addEdges: List[Edge[Unitname]], removeEdges: List[Edge[Unitname]]) {
    // Incoming nodes and edges are cast to the devgraph subtypes, so a listener source that sends
    // other Node or Edge types fails here with a ClassCastException. Removed edges are wrapped in
    // new views too, so graphView must match them by edge and not by view identity.
    graphView.update(addNodes.map(x => x.asInstanceOf[DevGraphNode]).map(x => new DevgraphNodeView(x)),
      removeNodes,
      renameOrUpdateNodes.map({ case (k, v) => (k, new DevgraphNodeView(v.asInstanceOf[DevGraphNode])) }),
      addEdges.map(x => x.asInstanceOf[DevGraphEdge]).map(x => new DevgraphEdgeView(x)),
      removeEdges.map(x => x.asInstanceOf[DevGraphEdge]).map(x => new DevgraphEdgeView(x)))
    // Every change, removals alone included, lays the graph out again and redraws it.
    update()
  }
  override def hideNodes(nodesToHide: Set[Node[Unitname]], hiddenNodeFile: Option[File]) {
    // Like update, hiding always triggers a redraw, even for an empty set.
    graphView.hideNodes(nodesToHide.map(x => x.asInstanceOf[DevGraphNode]).map(x => new DevgraphNodeView(x)), hiddenNodeFile)
    update()
  }

  /**
   * Swing reports a double click as a click with count 1 followed by one with count 2. The first
   * event therefore takes the selection branch below before the second sends the open command.
   */
  override def mouseClicked(me: MouseEvent) {
    // None means the click hit empty canvas rather than a node view; the right-click branch relies
    // on this to choose the project menu.
    val nodeViewOpt = getCellAt(me.getX, me.getY)
    // The click count is tested before the button, so a double right click on a node also runs the
    // open command instead of opening a popup.
    if (nodeViewOpt != None && me.getClickCount == 2) {
      val node = nodeViewOpt.get.node
      val command = {
        // The status tests run in order, so a created unit is installed, an invalid one reloads
        // alone, and any other unit is opened to work on.
        if (node.status.unitcreatedp)
          new InstallUnitCommand(node.id)
        else if (node.status.unitinvalidp)
          new ReloadonlythisUnitCommand(node.id)
        else
          new WorkOnUnitCommand(node.id)
      }
      KIVSystem.sendKIV(command)
      // Stop further handling of this mouse event.
      me.consume()
    }
    else if (nodeViewOpt != None && me.getButton == MouseEvent.BUTTON1) {
      // The command names the unit by id. Any change to the displayed selection comes back from
      // KIV rather than being set here.
      KIVSystem.sendKIV(new SelectNodeCommand(nodeViewOpt.get.node.id))
    }
    else if (me.getButton == MouseEvent.BUTTON3) {
      // The menu is rebuilt on every right click, so its entries always reflect the node's current
      // status, the selection and the expert mode.
      val popupMenu = new JPopupMenu()

      if (nodeViewOpt == None) {
        // Each project entry is itself the ActionListener, so choosing it sends the command
        // instance stored in the table. The same instance is sent on every use.
        for (item <- DevgraphMenu.nonunitMenuItems) {
          val menuItem = new JKivMenuItem(item.name)
          menuItem.addActionListener(item)
          popupMenu.add(menuItem)
        }
        // A hidden unit is not drawn, so its Show/Hide entry is offered here.
        val hidden = graphView.hidden.toList.sortBy(_.name)
        // The submenu is left out when nothing is hidden. Sorting by name keeps the entries in a
        // stable order across clicks.
        if (hidden.nonEmpty) {
          val showMenu = new JKivMenu("Show/Hide")
          for (id <- hidden) {
            val menuItem = new JKivMenuItem(id.name)
            menuItem.addActionListener(new ActionListener {
              // The same HideUnitCommand is used for the toggle on a visible node, so KIV decides
              // whether the unit is shown or hidden.
              override def actionPerformed(e: ActionEvent) { KIVSystem.sendKIV(new HideUnitCommand(id)) }
            })
            showMenu.add(menuItem)
          }
          popupMenu.add(showMenu)
        }
      } else {
        import DevgraphMenu._

        val node = nodeViewOpt.get.node
        // The selection may exclude the clicked node; the tests in the companion object handle
        // that case separately from a selection of exactly that node.
        val selectedNodes = graphView.getSelection.map(x => x.node)

        val menuItems = createUnitMenuItems(unitMenuItems, node, selectedNodes)
        for (item <- menuItems)
          popupMenu.add(item)
      }

      // Mouse coordinates are corrected before being used as the popup position relative to this
      // component.
      val clickPoint = correctCoordinates(me.getX, me.getY)
      popupMenu.show(DevgraphMenu.this, clickPoint.x, clickPoint.y);
      me.consume()
    }
  }

  /** Builds the entries whose test holds for the clicked node; submenus without entries are left out. */
  private def createUnitMenuItems(menuItems: List[DevgraphMenu.UnitMenuItem], node: DevGraphNode, selectedNodes: List[DevGraphNode]): List[JMenuItem] = {
    import DevgraphMenu._

    // Each entry becomes zero or one menu item. flatMap over the Options drops rejected entries
    // while keeping the table's order.
    menuItems flatMap {
      case item: UnitMenuCommandItem =>
        // An expert-only entry appears only when expert mode is on. Otherwise the entry's test
        // alone decides whether it is shown.
        if ((!item.expert || GlobalProperties.getExpertMode) && item.test(node, selectedNodes)) {
          val menuItem = new JKivMenuItem(item.name)
          menuItem.addActionListener(new ActionListener {
            override def actionPerformed(e: ActionEvent) {
              // The command is built when the item is chosen, but from the node and selection
              // captured when the menu opened. A selection change while the popup is visible is
              // therefore not seen.
              KIVSystem.sendKIV(item.command(node, selectedNodes))
            }
          })
          Some(menuItem)
        } else {
          None
        }
      case item: UnitMenuSubmenuItem =>
        // Recursion handles nested submenus to any depth, and the same node and selection are
        // passed down to every level.
        val subMenuItems = createUnitMenuItems(item.subitems, node, selectedNodes)
        if (subMenuItems.isEmpty)
          None
        else {
          val menuItem = new JKivMenu(item.name)
          // Without opacity the submenu may not paint its own background inside the popup.
          menuItem.setOpaque(true)
          for (x <- subMenuItems)
            menuItem.add(x)
          Some(menuItem)
        }
    }
  }

  /**
   * These empty bodies are needed only to satisfy MouseListener; all handling happens in
   * mouseClicked.
   */
  override def mouseEntered(arg0: MouseEvent) {}
  override def mouseExited(arg0: MouseEvent) {}
  override def mousePressed(arg0: MouseEvent) {}
  override def mouseReleased(arg0: MouseEvent) {}
}

/**
 * Holds the immutable menu tables, which are built once and shared by every DevgraphMenu instance.
 */
object DevgraphMenu extends Serializable {

  /**
   * A project entry carries its label and acts as its own click handler, so the popup code needs
   * no per-entry listener.
   */
  private abstract class ProjectMenuItemBase extends ActionListener {
    val name: String
  }

  private case class ProjectMenuItem(override val name: String, command: Command) extends ProjectMenuItemBase {
    override def actionPerformed(e: ActionEvent) {
      KIVSystem.sendKIV(command)
    }
  }

  /**
   * Being sealed, the match in createUnitMenuItems over the two cases below covers every unit
   * entry.
   */
  sealed private abstract class UnitMenuItem

  /**
   * test decides visibility from the clicked node and the selection, and command builds what is
   * sent. The expert flag defaults to false, so most entries are always eligible.
   */
  private case class UnitMenuCommandItem(name: String, test: (DevGraphNode, List[DevGraphNode]) => Boolean, command: (DevGraphNode, List[DevGraphNode]) => Command, expert: Boolean = false) extends UnitMenuItem

  /**
   * A submenu has no test of its own; it is shown exactly when at least one of its subitems
   * passes.
   */
  private case class UnitMenuSubmenuItem(name: String, subitems: List[UnitMenuItem]) extends UnitMenuItem

  private val nonunitMenuItems = List(
    ProjectMenuItem("Create Specification", new CreateSpecificationCommand),
    ProjectMenuItem("Create Module", new CreateModuleCommand),
    ProjectMenuItem("Import", new ImportCommand),
    ProjectMenuItem("Add", new AddUnitsCommand),
    ProjectMenuItem("Export to HMTL", new ExportProjectHTMLCommand(true, true, true, true)),
    ProjectMenuItem("Enter Proved State", new EnterProvedStateCommand),
    ProjectMenuItem("Leave Proved State", new LeaveProvedStateCommand),
    ProjectMenuItem("Check Libraries", new CheckLibrariesCommand),
    ProjectMenuItem("Check Specifications", new CheckSpecificationsCommand))

  /**
   * The clicked node is ignored; only the selection matters. An empty selection passes forall, so
   * the entry is still offered and would send a command with an empty list.
   */
  private val useForTest = (_: DevGraphNode, selectedNodes: List[DevGraphNode]) => selectedNodes.forall(x => x.id.isInstanceOf[Specname])
  private val singleUseForTest = (node: DevGraphNode, selectedNodes: List[DevGraphNode]) => node.id.isInstanceOf[Specname] && selectedNodes == List(node)

  /**
   * Every submenu entry shares useForTest and casts each selected id to Specname. The test is what
   * keeps the cast from failing.
   */
  private val createSpecSubmenuItems = List(
    UnitMenuCommandItem("Data Specification", useForTest, (node, selectedNodes) => new CreateDataSpecificationCommand(selectedNodes.map(_.id.asInstanceOf[Specname]))),
    UnitMenuCommandItem("Generic Data Specification", useForTest, (node, selectedNodes) => new CreateGenericDataSpecificationCommand(selectedNodes.map(_.id.asInstanceOf[Specname]))),
    UnitMenuCommandItem("Complex Specification", useForTest, (node, selectedNodes) => new CreateComplexSpecificationCommand(selectedNodes.map(_.id.asInstanceOf[Specname]))),
    UnitMenuCommandItem("Data ASM Specification", useForTest, (node, selectedNodes) => new CreateDataASMSpecificationCommand(selectedNodes.map(_.id.asInstanceOf[Specname]))),
    UnitMenuCommandItem("ASM Refinement Specification", useForTest, (node, selectedNodes) => new CreateASMRefinementSpecificationCommand(selectedNodes.map(_.id.asInstanceOf[Specname]))))

  /**
   * Lock actions apply to the selection only when it holds the clicked node. For example, clicking
   * A with B and C selected gives List(A), while clicking A with A and B selected gives List(A,
   * B).
   */
  private def lockUnits(node: DevGraphNode, selectedNodes: List[DevGraphNode]) =
    if (selectedNodes.contains(node)) selectedNodes else List(node)

  /**
   * This is the multi-unit counterpart of the single Uninstall entry: it takes zero or two or more
   * selected units, leaving the case of exactly one to the single entry. Every selected unit must
   * be a non-library specification that is installed or invalid.
   */
  private def testUninstallSpecs(node: DevGraphNode, selectedNodes: List[DevGraphNode]) = {
    selectedNodes.length != 1 &&
      (selectedNodes.forall(x => !x.isLibrary && x.id.specnamep && (x.status.unitinstalledp || x.status.unitinvalidp)))
  }

  /**
   * Entries appear in this order, and paired labels such as Install, Uninstall and Delete are told
   * apart by test. For example, with the selection exactly List(node) only the single-unit version
   * can pass. With two created units selected, the single Install test fails, because the
   * selection is not List(node), and the multi-unit Install sends both ids. With one other unit
   * selected, neither Install entry passes.
   */
  private val unitMenuItems = List(
    UnitMenuCommandItem("Install",
      (node, selectedNodes) => node.status.unitcreatedp && selectedNodes == List(node),
      (node, selectedNodes) => new InstallUnitCommand(node.id)),
    UnitMenuCommandItem("Install",
      (node, selectedNodes) => selectedNodes.length != 1 && selectedNodes.forall(_.status.unitcreatedp),
      (node, selectedNodes) => new InstallSpecificationsCommand(selectedNodes.map(x => x.id))),
    UnitMenuCommandItem("View",
      (node, selectedNodes) => !node.status.unitcreatedp,
      (node, selectedNodes) => new ViewUnitCommand(node.id)),
    UnitMenuCommandItem("Work on",
      (node, selectedNodes) => !node.status.unitcreatedp && !node.status.unitinvalidp,
      (node, selectedNodes) => new WorkOnUnitCommand(node.id)),
    UnitMenuCommandItem("Reload",
      (node, selectedNodes) => node.status.unitinstalledp || node.status.unitinvalidp,
      (node, selectedNodes) => new ReloadUnitCommand(node.id)),
    UnitMenuCommandItem("Reload Only This",
      (node, selectedNodes) => node.status.unitinstalledp || node.status.unitinvalidp,
      (node, selectedNodes) => new ReloadonlythisUnitCommand(node.id)),
    UnitMenuCommandItem("Edit",
      (node, selectedNodes) => true,
      (node, selectedNodes) => new EditUnitCommand(node.id)),
    UnitMenuCommandItem("Edit Sequents",
      (node, selectedNodes) => true,
      (node, selectedNodes) => new EditSequentsFileCommand(Some(node.id))),
    UnitMenuCommandItem("Leave Proved State",
      (node, selectedNodes) => selectedNodes.forall(x => !x.isLibrary && x.status.unitprovedp),
      (node, selectedNodes) => new LeaveProvedStateCommand(selectedNodes.map(_.id))),
    UnitMenuCommandItem("Enter Proved State",
      (node, selectedNodes) => selectedNodes.forall(x => !x.isLibrary && x.status.unitinstalledp),
      (node, selectedNodes) => new EnterProvedStateCommand(selectedNodes.map(_.id))),
    UnitMenuCommandItem("Rename",
      (node, selectedNodes) => !node.status.unitprovedp && !node.status.unitlockedp,
      (node, selectedNodes) => new RenameUnitCommand(node.id, None)),
    UnitMenuCommandItem("Rename Library",
      (node, selectedNodes) => selectedNodes.forall(x => x.isLibrary),
      (node, selectedNodes) => new RenameLibraryCommand(selectedNodes.map(_.id))),
    // TODO Is Copy Library available?
    UnitMenuCommandItem("Copy",
      (node, selectedNodes) => !node.isLibrary && !node.status.unitprovedp && !node.status.unitlockedp,
      (node, selectedNodes) => new CopySpecificationCommand(node.id)),
    UnitMenuCommandItem("Uninstall",
      (node, selectedNodes) => !node.isLibrary && (node.status.unitinstalledp || node.status.unitinvalidp) && selectedNodes == List(node),
      (node, selectedNodes) => new UninstallUnitCommand(node.id)),
    UnitMenuCommandItem("Uninstall",
      testUninstallSpecs,
      (node, selectedNodes) => new UninstallSpecificationsCommand(selectedNodes.map(x => x.id))),
    UnitMenuCommandItem("Delete",
      (node, selectedNodes) => (selectedNodes == List(node) && (node.status.unitcreatedp || node.isLibrary)),
      (node, selectedNodes) => new DeleteUnitCommand(node.id)),
    UnitMenuCommandItem("Delete",
      (node, selectedNodes) => selectedNodes.length != 1 && selectedNodes.forall(x => x.status.unitcreatedp || x.isLibrary),
      (node, selectedNodes) => new DeleteSpecificationsCommand(selectedNodes.map(_.id))),
    UnitMenuCommandItem("View Signature",
      (node, selectedNodes) => !node.status.unitcreatedp,
      (node, selectedNodes) => new ViewUnitSignatureCommand(node.id)),
    // the clicked unit's printout, its closing, and its locked state (the selection's, if it holds the node)
    UnitMenuCommandItem("Print",
      (node, selectedNodes) => !node.status.unitcreatedp,
      (node, selectedNodes) => if (node.id.modulenamep) ModulePrintCommand(node.id) else specificationPrintCommand(node.id)),
    UnitMenuCommandItem("Close",
      (node, selectedNodes) => !node.status.unitcreatedp,
      (node, selectedNodes) => CloseUnitCommand(node.id)),
    UnitMenuCommandItem("Enter Locked State",
      (node, selectedNodes) => lockUnits(node, selectedNodes).forall(x => !x.isLibrary && x.status.unitinstalledp),
      (node, selectedNodes) => EnterLockedStateCommand(lockUnits(node, selectedNodes).map(_.id))),
    UnitMenuCommandItem("Leave Locked State",
      (node, selectedNodes) => lockUnits(node, selectedNodes).forall(_.status.unitlockedp),
      (node, selectedNodes) => LeaveLockedStateCommand(lockUnits(node, selectedNodes).map(_.id))),
    UnitMenuCommandItem("Enrich",
      (node, selectedNodes) => selectedNodes.forall(_.id.isInstanceOf[Specname]),
      (node, selectedNodes) => new EnrichSpecificationCommand(selectedNodes.map(_.id.asInstanceOf[Specname]))),
    UnitMenuCommandItem("Actualize",
      (node, selectedNodes) => node.id.isInstanceOf[Specname] && selectedNodes == List(node),
      (node, selectedNodes) => new ActualizeSpecificationCommand(node.id.asInstanceOf[Specname])),
    UnitMenuCommandItem("Instantiate",
      (node, selectedNodes) => node.id.isInstanceOf[Specname] && selectedNodes == List(node),
      (node, selectedNodes) => new InstantiateSpecificationCommand(node.id.asInstanceOf[Specname])),
    UnitMenuCommandItem("Reduce Data ASM",
      (node, selectedNodes) => node.id.isInstanceOf[Specname] && node.typ == Some(DataASMNode) && selectedNodes == List(node),
      (node, selectedNodes) => new ReduceDataASMCommand(node.id.asInstanceOf[Specname])),
    UnitMenuCommandItem("Generate Assertions",
      (node, selectedNodes) => node.id.isInstanceOf[Specname] && node.typ == Some(DataASMNode) && selectedNodes == List(node),
      (node, selectedNodes) => new GenerateAssertionsDataASMCommand(node.id.asInstanceOf[Specname]),
      expert = true),
    UnitMenuCommandItem("Generate Labelled Programs",
      (node, selectedNodes) => node.id.isInstanceOf[Specname] && node.typ == Some(DataASMNode) && selectedNodes == List(node),
      (node, selectedNodes) => new GenerateLabelsDataASMCommand(node.id.asInstanceOf[Specname]),
      expert = true),
    UnitMenuCommandItem("Rename Data ASM",
      (node, selectedNodes) => node.id.isInstanceOf[Specname] && node.typ == Some(DataASMNode) && selectedNodes == List(node),
      (node, selectedNodes) => new CreateASMRenamingSpecificationCommand(node.id.asInstanceOf[Specname])),
    UnitMenuCommandItem("Build Reduced Data ASM",
      (node, selectedNodes) => node.id.isInstanceOf[Specname] && node.typ == Some(DataASMReductionNode) && selectedNodes == List(node),
      (node, selectedNodes) => new CreateReducedDataASMSpecificationCommand(node.id.asInstanceOf[Specname])),
    UnitMenuSubmenuItem("Use For New ...", createSpecSubmenuItems),
    UnitMenuCommandItem("Show/Hide",
      (node, selectedNodes) => true,
      (node, selectedNodes) => new HideUnitCommand(node.id)))

}
