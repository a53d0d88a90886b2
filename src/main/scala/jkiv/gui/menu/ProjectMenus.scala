package jkiv.gui.menu

import javax.swing.{JMenu, JMenuItem}

import jkiv.KivAction
import kiv.communication._

/** The menus of the project window's menu bar, shown while that window is up; each entry sends its
 *  command through a jkiv.KivAction. Entries ending in "..." ask for the unit they act on. */
object ProjectMenus {
  private def menu(name: String, entries: (String, Command)*): JMenu = {
    val m = new JKivMenu(name)
    for ((label, cmd) <- entries) m.add(new JMenuItem(new KivAction(label, cmd)))
    m
  }

  def menus: List[JMenu] = List(
    menu("Project",
      "Save All Units" -> SaveProjectCommand(),
      "Close All Units" -> CloseUnitsCommand(),
      "Change Project Name ..." -> ChangeProjectnameCommand(),
      "Replay All Proofs" -> ReplayProjectCommand(false),
      "Replay Invalid Proofs" -> ReplayProjectCommand(true)),
    menu("Locked State",
      "Lock Specification ..." -> EnterLockedStateSpecificationCommand(),
      "Unlock Specification ..." -> LeaveLockedStateSpecificationCommand(),
      "Lock Module ..." -> EnterLockedStateModuleCommand(),
      "Unlock Module ..." -> LeaveLockedStateModuleCommand()),
    menu("Output",
      "View Statistics" -> ViewProjectStatisticsCommand(),
      "Print Specifications" -> PrintSpecificationsCommand(),
      "Print Modules" -> PrintModulesCommand(),
      "Print Module ..." -> PrintModuleCommand(),
      "LaTeX Specifications" -> LatexPrintSpecificationsCommand(),
      "LaTeX Modules" -> LatexPrintModulesCommand()),
    menu("Libraries",
      "Make Library ..." -> makeLibraryCommand(),
      "Unmake Library ..." -> unmakeLibraryCommand(),
      "Rename Entire Library ..." -> RenameEntireLibraryCommand()))

  /** The project's jobs on the unit worked on, shown with the unit window's menus. */
  def currentUnitMenu: JMenu = menu("Unit State",
    "Everything Proved?" -> ViewEverythingProvedCommand(),
    "Lock Unit" -> EnterLockedStateCurrentCommand(),
    "Unlock Unit" -> LeaveLockedStateCurrentCommand(),
    "LaTeX Statistics" -> LatexMegaStatisticCommand())
}
