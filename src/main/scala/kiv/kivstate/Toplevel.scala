package kiv.kivstate

import kiv.communication.{ExitEvent, KIVToplevelInterface, NullValidator, ProjectValidator}
import kiv.fileio.{Directory, GlobalFileDirNames, LoadFct, file}
import kiv.gui.DialogFct
import kiv.project.Devgraph
import kiv.util.Basicfuns

/**
 * The system while no project is open (the start window): a project is selected or created, and
 * then opened (devinfo), or the system exits.
 */
case class Toplevel(devinfo : Option[Devinfo]) extends KIVToplevelInterface {

  /** Opens a project of the projects file, or the project of a directory that the user types. */
  def SelectProject : Toplevel = {
    val projects = kiv.gui.file.load_cosi_projects_file_til_ok(
      LoadFct.load_projects_file_name_file_if_exists(Directory("./")).getOrElse(GlobalFileDirNames.cosi_projects_file_name))
    val path = DialogFct.select_elem[String]("Select project", "Which project?",
                                             projects.map(pro => (pro.name, pro.path)), ProjectValidator, true)
    Toplevel.open_project(path)
  }

  /**
   * Creates a project in a new directory that the user names: its specifications folder and a
   * development graph without units. Then the project is open.
   */
  def CreateProject : Toplevel = {
    val path = DialogFct.read_input_validate[String]("Create project", "Directory of the new project:", true,
                                                     NullValidator, None)
    if (file.file_existsp(path + "/" + GlobalFileDirNames.devgraph_file_name))
      Basicfuns.print_info_fail("Create project", path + " holds a project already.")
    if (!file.directory_p(path)) file.mkdir(path)
    file.cd(path)
    if (!file.directory_p(GlobalFileDirNames.default_specs_directory)) file.mkdir(GlobalFileDirNames.default_specs_directory)
    Devgraph.default_devgraph.copy(projectname = new java.io.File(file.pwd).getName).save_devgraph_til_ok()
    Toplevel.open_project(file.pwd)
  }

  def ExitKIV() : Toplevel = {
    DialogFct.send(ExitEvent)
    this
  }
}

object Toplevel {

  /** The open project of the directory (a path as for file.cd), shown in its window. */
  def open_project(path : String) : Toplevel = {
    file.cd(path)
    val devinfo = Devinfo.current_project_devinfo
    devinfo.switch_windows
    Toplevel(Some(devinfo))
  }
}
