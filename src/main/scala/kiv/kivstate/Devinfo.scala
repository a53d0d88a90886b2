package kiv.kivstate

import kiv.command.{AddLabelsDevinfo, PatternsDevinfo, ReplayDevinfo}
import kiv.communication.{CosiCommand, FixProjectCommand}
import kiv.fileio.{Directory, GlobalFileDirNames, LoadFct, Project, file}
import kiv.gui.{DialogDevinfo, EditDevinfo, OutputFunctionsDevinfo}
import kiv.lemmabase._
import kiv.project.{Devgraph, DevgraphFct, Unitname}
import kiv.rule.{ProoflemmaDevinfo, UpdateDevinfo}
import kiv.util.{Failure, KivType, MiscDevinfo, StatisticDevinfo}

/**
 * The whole state of the system for an open project: its development graph and projects, the
 * open units and the current one, the commands queued to run next, and how commands run
 * (switching windows, updating buttons, interactively). Every command gives a new Devinfo.
 */
case class Devinfo(projectname : String,
                   devinfodvg : Devgraph,
                   devinfoprojects : List[Project],
                   devinfounits : List[Unitinfo],
                   currentUnit : Option[Unitname],
                   devinfocommands : List[CosiCommand],
                   devinfoswitchwindowsp : Boolean,
                   devinfoupdatebuttonsp : Boolean,
                   devinfointeractivep : Boolean,
                   ignore_all_errorsp : Boolean)
  extends KivType
  with DevinfoFctDevinfo
  with KIVInterfaceDevinfo
  with ProofCommandsDevinfo
  with RuleCommandsDevinfo
  with UnitCommandsDevinfo
  with TreeCommandsDevinfo
  with BatchProofsDevinfo
  with ViewCommandsDevinfo
  with VerifyCommandsDevinfo
  with DevgraphCommandsDevinfo
  with AddLabelsDevinfo
  with PatternsDevinfo
  with ReplayDevinfo
  with DialogDevinfo
  with EditDevinfo
  with OutputFunctionsDevinfo
  with AddLemmaDevinfo
  with BasicfunsDevinfo
  with ChangeDevinfo
  with CheckLemmabaseDevinfo
  with CopyLemmaDevinfo
  with DeleteLemmaDevinfo
  with RenameLemmasDevinfo
  with ShowLemmasDevinfo
  with UnlockDevinfo
  with ProoflemmaDevinfo
  with UpdateDevinfo
  with MiscDevinfo
  with StatisticDevinfo
  with SystemCommandsDevinfo
  with SaveLemmasDevinfo with kiv.project.DevprovedDevinfo with kiv.project.WorkOnUnitDevinfo
  with kiv.command.BeginProofDevinfo with kiv.command.ApplyRuleDevinfo with kiv.command.HeuristicDevinfo with kiv.command.ViewUnitDevinfo
  with kiv.command.ContextDevinfo with kiv.latex.LatexDevinfo with kiv.smt.SMTDevinfo {

  def is_counterexample_proof : Boolean = devinfocurrentunitp && devinfosysinfo.sysstate.cntexp
}

object Devinfo {

  /** The current unit's system and theorem base: val Devinfo(sysinfo, base) = devinfo. */
  def unapply(devinfo : Devinfo) : Option[(Systeminfo, Lemmabase)] =
    Some((devinfo.devinfosysinfo, devinfo.devinfobase))

  /** The state of a project without a development graph and open units. */
  def default_devinfo(projectname : String) : Devinfo =
    Devinfo(projectname, Devgraph.default_devgraph, Nil, Nil, None, Nil, true, false, true, false)

  /**
   * The state of the project in the current directory: its development graph and the projects
   * that its libraries come from. Its name is the one the projects file gives the directory, else
   * the directory's name.
   */
  def current_project_devinfo : Devinfo = {
    val projects = kiv.gui.file.load_cosi_projects_file_til_ok(
      LoadFct.load_projects_file_name_file_if_exists(Directory("./")).getOrElse(GlobalFileDirNames.cosi_projects_file_name))
    val dir = new java.io.File(file.pwd).getCanonicalFile
    val name = projects.find(pro => new java.io.File(file.expand_filename(pro.path)).getCanonicalFile == dir)
                       .map(_.name).getOrElse(dir.getName)
    default_devinfo(name).copy(devinfodvg = DevgraphFct.load_devgraph_til_ok(), devinfoprojects = projects)
  }

  /**
   * Repairs each project (a path as for file.cd), without windows and going on past errors that
   * only an interactive user could mend.
   */
  def FixProjects(projectpaths : List[String]) : Unit =
    for (path <- projectpaths) {
      println("Fixing project " + path)
      file.cd(path)
      try current_project_devinfo.copy(devinfoswitchwindowsp = false, devinfointeractivep = false,
                                       ignore_all_errorsp = true).execute_command(FixProjectCommand())
      catch { case Failure => println("Could not fix project " + path) }
    }
}
