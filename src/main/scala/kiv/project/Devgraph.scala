package kiv.project

import scala.annotation.tailrec

import kiv.fileio.{GlobalFileDirNames, file}
import kiv.module.Module
import kiv.printer.Prettyprint
import kiv.spec.Spec
import kiv.util.{Fileerror, KivType, StatisticDevgraph, Usererror}
import kiv.util.Basicfuns.{fail, print_confirm}

/**
 * The development graph of a project: its specifications and its modules. It is stored in the
 * file devgraph of the project's folder.
 */
case class Devgraph(projectname : String,
                    devspeclist : List[Devunit],
                    devmodlist : List[Devunit]) extends KivType with StatisticDevgraph {

  def devspecnames : List[String] = devspeclist.map(_.specname)
  def devmodnames : List[String] = devmodlist.map(_.modname)
  def get_specnames : List[String] = devspecnames

  def devinstalledspecs : List[String] = devspeclist.filterNot(_.specstatus.unitcreatedp).map(_.specname)
  def devinstalledmods : List[String] = devmodlist.filterNot(_.modstatus.unitcreatedp).map(_.modname)
  def devcreatedspecs : List[String] = devspeclist.filter(_.specstatus.unitcreatedp).map(_.specname)
  def devcreatedmods : List[String] = devmodlist.filter(_.modstatus.unitcreatedp).map(_.modname)

  /** The specification unit of that name; fails if there is none. */
  def devget_spec(name : String) : Devunit = devspeclist.find(_.specname == name).getOrElse(fail)
  def get_devspec(name : String) : Devunit = devget_spec(name)
  /** The module unit of that name; fails if there is none. */
  def devget_mod(name : String) : Devunit = devmodlist.find(_.modname == name).getOrElse(fail)

  def get_devunit(unit_name : Unitname) : Devunit =
    if (unit_name.modulenamep) devget_mod(unit_name.name) else devget_spec(unit_name.name)

  def get_spec_dvg(name : String) : Spec =
    devget_spec(name).specspec.getOrElse(throw Usererror(List("The specification " + name + " is not installed.")))

  def get_module_dvg(name : String) : Module =
    devget_mod(name).modmodule.getOrElse(throw Usererror(List("The module " + name + " is not installed.")))

  /** The installed specifications with their names, for the parser. */
  def getokdevspecs : List[(String, Spec)] = getokdevspecs("")
  /** The installed specifications but the one named notname. */
  def getokdevspecs(notname : String) : List[(String, Spec)] =
    devspeclist.filter(du => du.specname != notname && du.specspec.isDefined).map(du => (du.specname, du.specspec.get))

  def getokdevmods(notname : String) : List[(String, Module)] =
    devmodlist.filter(du => du.modname != notname && du.modmodule.isDefined).map(du => (du.modname, du.modmodule.get))

  /** The specification and all specifications that it uses, directly or not. */
  def devallusing(spec_name : String) : Set[String] = devallusingnames(Set(spec_name))

  def devallusingnames(spec_names : Set[String]) : Set[String] = {
    @tailrec def close(done : Set[String], todo : List[String]) : Set[String] = todo match {
      case Nil => done
      case name :: rest =>
        if (done.contains(name)) close(done, rest)
        else close(done + name, devspeclist.find(_.specname == name).map(_.specusing).getOrElse(Nil) ::: rest)
    }
    close(Set(), spec_names.toList)
  }

  /** The units that use the unit directly (only specifications are used). */
  def dvg_get_usersof_unit(unit : Devunit) : List[Devunit] =
    if (unit.unitname.modulenamep) Nil
    else (devspeclist ::: devmodlist).filter(_.unit_get_used_units.contains(unit.unitname.name))

  def pp_spec_dvg(spec_name : String) : String = Prettyprint.xpp(get_spec_dvg(spec_name))

  def unit_lib_p(unit_name : Unitname) : Boolean = get_devunit(unit_name).libp
  def unitlibname(unit_name : Unitname) : String = get_devunit(unit_name).libname
  def unit_provedp(unit_name : Unitname) : Boolean = get_devunit(unit_name).unitstatus.unitprovedp

  /** The graph with the status of the unit set. */
  def set_unit_status(unit_name : Unitname, status : UnitStatus) : Devgraph =
    if (unit_name.modulenamep)
      copy(devmodlist = devmodlist.map(du => if (du.modname == unit_name.name) du.set_unitstatus(status) else du))
    else
      copy(devspeclist = devspeclist.map(du => if (du.specname == unit_name.name) du.set_unitstatus(status) else du))

  /** Saves the graph into the file devgraph of the current directory, asking again on errors. */
  @tailrec final def save_devgraph_til_ok() : Unit = {
    val ok = try { file.save_obj(this, GlobalFileDirNames.devgraph_file_name); true } catch {
      case x : Fileerror =>
        if (!print_confirm(Prettyprint.lformat("I cannot save the development graph.~%Reason: ~A~%Try to save again?", x))) fail
        false
    }
    if (!ok) save_devgraph_til_ok()
  }
}

object Devgraph {
  /** The graph of a project without units. */
  def default_devgraph : Devgraph = Devgraph("", Nil, Nil)
}
