package jkiv.gui.menu

import javax.swing.JMenu

import kiv.communication._

/** The menus of the project window's menu bar, shown while that window is up; each entry sends its
 *  command through a jkiv.KivAction. Entries ending in "..." ask for the unit they act on. */
object ProjectMenus {
  def menus: List[JMenu] = List(
    JKivMenu("Project",
      "Save All Units" -> SaveProjectCommand(),
      "Close All Units" -> CloseUnitsCommand(),
      "Change Project Name ..." -> ChangeProjectnameCommand(),
      "Replay All Proofs" -> ReplayProjectCommand(false),
      "Replay Invalid Proofs" -> ReplayProjectCommand(true)),
    JKivMenu("Locked State",
      "Lock Specification ..." -> EnterLockedStateSpecificationCommand(),
      "Unlock Specification ..." -> LeaveLockedStateSpecificationCommand(),
      "Lock Module ..." -> EnterLockedStateModuleCommand(),
      "Unlock Module ..." -> LeaveLockedStateModuleCommand()),
    JKivMenu("Output",
      "View Statistics" -> ViewProjectStatisticsCommand(),
      "Print Specifications" -> PrintSpecificationsCommand(),
      "Print Modules" -> PrintModulesCommand(),
      "Print Module ..." -> PrintModuleCommand(),
      "LaTeX Specifications" -> LatexPrintSpecificationsCommand(),
      "LaTeX Modules" -> LatexPrintModulesCommand()),
    JKivMenu("Libraries",
      "Make Library ..." -> makeLibraryCommand(),
      "Unmake Library ..." -> unmakeLibraryCommand(),
      "Rename Entire Library ..." -> RenameEntireLibraryCommand()))

  /** The project's jobs on the unit worked on, shown with the unit window's menus. */
  def currentUnitMenu: JMenu = JKivMenu("Unit State",
    "Everything Proved?" -> ViewEverythingProvedCommand(),
    "Lock Unit" -> EnterLockedStateCurrentCommand(),
    "Unlock Unit" -> LeaveLockedStateCurrentCommand(),
    "LaTeX Statistics" -> LatexMegaStatisticCommand())
}
