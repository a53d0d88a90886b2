package kiv.kivstate

import java.io.File

import kiv.communication.{NullValidator, StringInputValidator}
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.fileio.Directory.concdir
import kiv.gui.{DialogFct, OutputFunctions}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.lemmabase.SpeclemmabaseList._
import kiv.parser.Parse
import kiv.printer.Prettyprint.lformat
import kiv.project.{Create, Devgraph, Devmod, Devspec, Devunit, Modulename, Specname, UnitStatus, Unitcreated,
                    Unitinstalled, Unitinvalid, Unitname, Unitproved}
import kiv.proof.Seq
import kiv.util.KIVError
import kiv.util.Basicfuns.{fail, print_confirm, print_info_anyfail, print_titled_info}

/** A name for a new unit: a plain folder name that no unit of the graph has yet. */
case class UnitNameValidator(existing : List[String]) extends StringInputValidator {
  override def validate(input : String) : (String, String) = {
    val name = input.trim
    if (name == "" || name.exists(c => c.isWhitespace || c == '/' || c == '\\'))
      throw new Exception("A unit name is not empty and has no spaces or slashes.")
    if (existing.contains(name)) throw new Exception("There is already a unit " + name + ".")
    (name, "")
  }
}

/**
 * The commands of the windows on the units of the development graph: creating, adding, copying,
 * installing, reloading, uninstalling, renaming and deleting specifications and modules, entering
 * the proved state, the library units and the project's name.
 */
trait DevgraphCommandsDevinfo {
  self : Devinfo =>

  /****** helpers *******/

  private[kivstate] def errortext(x : Throwable) : String = x match {
    case e : KIVError => e.errorstringlist.mkString("\n")
    case e => e.toString
  }

  /** The graph saved, in the state, and shown. */
  private[kivstate] def with_dvg(dvg : Devgraph) : Devinfo = {
    dvg.save_devgraph_til_ok()
    val devinfo = copy(devinfodvg = dvg)
    devinfo.correct_window
    devinfo
  }

  private[kivstate] def all_units(dvg : Devgraph) : List[Devunit] = dvg.devspeclist ::: dvg.devmodlist

  /** One of the project's own units that passes the test, chosen by the user. */
  private[kivstate] def choose_unit(title : String, modulep : Boolean, test : UnitStatus => Boolean) : Unitname = {
    val units = (if (modulep) devinfodvg.devmodlist else devinfodvg.devspeclist)
      .filter(du => !du.libp && test(du.unitstatus)).map(_.unitname).sortBy(_.name)
    if (units.isEmpty) print_info_anyfail(title, lformat("There is no such ~A.", if (modulep) "module" else "specification"))
    OutputFunctions.print_buttonlist_2(title, "Which unit?", units.map(un => (un.pp_unitname, un)))
  }

  /** A name for a new unit, typed in by the user. */
  private[kivstate] def read_new_unitname(title : String, label : String) : String =
    DialogFct.read_input_validate[String](title, label, true,
      UnitNameValidator(devinfodvg.devspecnames ::: devinfodvg.devmodnames :::
                        kiv.fileio.file.list_directory(GlobalFileDirNames.default_specs_directory) :::
                        kiv.fileio.file.list_directory(GlobalFileDirNames.default_module_directory)), None)

  /** The unit parsed from its file: an installed Devspec or Devmod. */
  private[kivstate] def parse_devunit(un : Unitname, dvg : Devgraph) : Devunit = {
    val du = dvg.get_devunit(un)
    val fname = unitfile(un)
    if (!kiv.fileio.file.file_existsp(fname)) print_info_anyfail("Install", lformat("There is no file ~A.", fname))
    val text = kiv.fileio.file.read_file_into_string(fname)
    try {
      if (un.modulenamep) {
        val module = Parse.parse_module(text, dvg.getokdevspecs)
        Devmod(un.name, module.exportspec.specname, module.importspec.specname, Unitinstalled, Some(module), du.libname)
      } else {
        val (prespec, tospec) = Parse.parse_prespec(text, dvg.getokdevspecs(un.name))
        Devspec(un.name, Create.used_specnames(prespec), Unitinstalled, Some(tospec(un.name)), du.libname)
      }
    } catch {
      case x : KIVError => print_info_anyfail("Install", lformat("~A could not be read:~%~A", un.pp_unitname, errortext(x)))
    }
  }

  private[kivstate] def replace_unit(dvg : Devgraph, du : Devunit) : Devgraph = du match {
    case _ : Devspec => dvg.copy(devspeclist = dvg.devspeclist.map(old => if (old.specname == du.specname) du else old))
    case _ : Devmod => dvg.copy(devmodlist = dvg.devmodlist.map(old => if (old.modname == du.modname) du else old))
  }

  private[kivstate] def remove_unit(dvg : Devgraph, un : Unitname) : Devgraph =
    if (un.modulenamep) dvg.copy(devmodlist = dvg.devmodlist.filterNot(_.modname == un.name))
    else dvg.copy(devspeclist = dvg.devspeclist.filterNot(_.specname == un.name))

  /** The unit as only created: not parsed, using nothing. */
  private[kivstate] def created_unit(du : Devunit) : Devunit = du match {
    case du : Devspec => du.copy(specstatus = Unitcreated, specspec = None)
    case du : Devmod => du.copy(modstatus = Unitcreated, modmodule = None)
  }

  /** The units that use one of the units (by name), with their statuses, transitively. */
  private[kivstate] def all_users(dvg : Devgraph, names : List[Unitname]) : List[Devunit] = {
    def close(done : List[Devunit], todo : List[Devunit]) : List[Devunit] = todo match {
      case Nil => done
      case du :: rest =>
        if (done.exists(_.unitname == du.unitname)) close(done, rest)
        else close(done :+ du, dvg.dvg_get_usersof_unit(du) ::: rest)
    }
    close(Nil, names.flatMap(un => dvg.dvg_get_usersof_unit(dvg.get_devunit(un))))
  }

  /** The state without the open unit (which must have nothing to save). */
  private[kivstate] def close_if_open(un : Unitname) : Devinfo = if (unit_loadedp(un)) CloseUnit(un) else this

  /****** creating units *******/

  /**
   * Creates a unit: its folder with the file (text), opened in the editor, and its entry in the
   * graph as created.
   */
  private[kivstate] def create_unit(un : Unitname, du : Devunit, text : String) : Devinfo = {
    val dir = un.localunitdir.truename
    kiv.gui.file.mkdirhier(Directory(dir))
    val dvg = if (un.modulenamep) devinfodvg.copy(devmodlist = devinfodvg.devmodlist :+ du)
              else devinfodvg.copy(devspeclist = devinfodvg.devspeclist :+ du)
    val fname = copy(devinfodvg = dvg).unitfile(un)
    if (!kiv.fileio.file.file_existsp(fname)) kiv.fileio.file.write(text, fname)
    val devinfo = with_dvg(dvg)
    try kiv.fileio.file.openEditor(fname)
    catch { case _ : Exception => DialogFct.write_status(lformat("Edit the file ~A.", fname)) }
    devinfo
  }

  private[kivstate] def create_spec(title : String, used : List[String], text : String) : Devinfo =
    create_named_spec(title, used, _ => text)

  /** A new specification whose template names it. */
  private[kivstate] def create_named_spec(title : String, used : List[String], text : String => String) : Devinfo = {
    val name = read_new_unitname(title, "Name of the new specification:")
    create_unit(Specname(name), Devspec(name, used, Unitcreated, None, ""), text(name))
  }

  private[kivstate] def namelist(names : List[Specname]) : String = names.map(_.name).mkString(", ")

  def CreateSpecification() : Devinfo =
    create_spec("Create specification", Nil, "specification\n\nend specification\n")

  def EnrichSpecification(unitnames : List[Specname]) : Devinfo =
    create_spec("Enrich specification", unitnames.map(_.name),
                lformat("enrich ~A with~%~%end enrich~%", namelist(unitnames)))

  private[kivstate] def using_text(unitnames : List[Specname]) : String =
    if (unitnames.isEmpty) "" else lformat("  using ~A~%", namelist(unitnames))

  def CreateDataSpecification(usedUnitnames : List[Specname]) : Devinfo =
    create_spec("Create data specification", usedUnitnames.map(_.name),
                lformat("data specification~%~A~%end data specification~%", using_text(usedUnitnames)))

  /** A data specification with a parameter: the first of the chosen specifications, or one asked for. */
  private[kivstate] def create_param_dataspec(title : String, usedUnitnames : List[Specname]) : Devinfo = {
    val (param, used) = usedUnitnames match {
      case p :: rest => (p, rest)
      case Nil => (Specname(choose_unit(title, false, !_.unitcreatedp).name), Nil)
    }
    create_spec(title, (param :: used).map(_.name),
                lformat("data specification~%  parameter ~A~%~A~%end data specification~%", param.name, using_text(used)))
  }

  def CreateGenericDataSpecification(usedUnitnames : List[Specname]) : Devinfo =
    create_param_dataspec("Create generic data specification", usedUnitnames)

  def CreateComplexSpecification(usedUnitnames : List[Specname]) : Devinfo =
    create_param_dataspec("Create complex specification", usedUnitnames)

  /** An actualization of the (parameterized) specification with installed specifications chosen by the user. */
  def ActualizeSpecification(unitname : Specname) : Devinfo = {
    val actuals = ask_specs("Actualize specification", "Actualize with which specifications?", List(unitname.name))
    create_spec("Actualize specification", unitname.name :: actuals,
                lformat("actualize ~A with ~A by morphism~%~%end actualize~%", unitname.name, actuals.mkString(", ")))
  }

  def InstantiateSpecification(unitname : Specname) : Devinfo = {
    val params = ask_specs("Instantiate specification", "Which parameter specifications?", List(unitname.name))
    val actuals = ask_specs("Instantiate specification", "Instantiate with which specifications?", unitname.name :: params)
    create_spec("Instantiate specification", unitname.name :: params ::: actuals,
                lformat("instantiate ~A < ~A with ~A by~%~%end instantiate~%",
                        params.mkString(", "), unitname.name, actuals.mkString(", ")))
  }

  /** Some installed specifications, but those named in notnames. */
  private[kivstate] def ask_specs(title : String, label : String, notnames : List[String]) : List[String] = {
    val specs = devinfodvg.devinstalledspecs.filterNot(notnames.contains).sorted
    if (specs.isEmpty) print_info_anyfail(title, "There is no installed specification to choose.")
    val chosen = DialogFct.select_set(title + ": " + label, label, specs.map(s => (s, s)))
    if (chosen.isEmpty) fail
    chosen
  }

  /** A data ASM (named like the specification) over the specifications, with its initialization. */
  def CreateDataASMSpecification(usedUnitnames : List[Specname]) : Devinfo =
    create_named_spec("Create data ASM specification", usedUnitnames.map(_.name), name =>
      lformat("data asm specification ~A using ~A~%  procedures ~Ainit#();~%~%  declarations~%    initialization true ~Ainit#() { skip };~%end data asm specification~%",
              name, namelist(usedUnitnames), name, name))

  /** A refinement of the first of the chosen data ASMs by the second (else both are asked for). */
  def CreateASMRefinementSpecification(usedUnitnames : List[Specname]) : Devinfo = {
    val title = "Create ASM refinement specification"
    val (exp, imp) = usedUnitnames match {
      case List(e, i) => (e.name, i.name)
      case _ =>
        val specs = devinfodvg.devinstalledspecs.sorted.map(s => (s, s))
        if (specs.isEmpty) print_info_anyfail(title, "There is no installed specification.")
        (OutputFunctions.print_buttonlist_2(title, "Which data ASM is refined?", specs),
         OutputFunctions.print_buttonlist_2(title, "Which data ASM refines it?", specs))
    }
    // the initializations are mapped; the other operations are mapped by their names
    val (expinit, impinit) = (installed_dataasm(title, Specname(exp)).initproc.proc, installed_dataasm(title, Specname(imp)).initproc.proc)
    create_spec(title, List(exp, imp).distinct,
                lformat("data asm refinement ~A refined by ~A~%  procedure mapping~%    ~A implements ~A;~%  abstraction relation true;~%end data asm refinement~%",
                        exp, imp, impinit.procsym.name, expinit.procsym.name))
  }

  /** The reduced data ASM (named like the specification) of a data ASM reduction. */
  def CreateReducedDataASMSpecification(unitname : Specname) : Devinfo =
    create_named_spec("Create reduced data ASM specification", List(unitname.name), name =>
      lformat("reduced data asm ~A using ~A~%~%end reduced data asm~%", name, unitname.name))

  /** A module over an export and an import specification that the user chooses. */
  def CreateModule() : Devinfo = {
    val specs = devinfodvg.devspecnames.sorted
    if (specs.isEmpty) print_info_anyfail("Create module", "There is no specification to export or import.")
    val name = read_new_unitname("Create module", "Name of the new module:")
    val exp = OutputFunctions.print_buttonlist_2("Create module", "Which export specification?", specs.map(s => (s, s)))
    val imp = OutputFunctions.print_buttonlist_2("Create module", "Which import specification?", specs.map(s => (s, s)))
    create_unit(Modulename(name), Devmod(name, exp, imp, Unitcreated, None, ""),
                lformat("module export ~A import ~A~%~%by mapping~%~%end module~%", exp, imp))
  }

  def moduleCreate() : Devinfo = CreateModule()

  /** A copy of the specification's file under a new name, as a created unit. */
  def CopySpecification(unitname : Option[Unitname]) : Devinfo = {
    val un = unitname.getOrElse(choose_unit("Copy specification", false, _ => true))
    if (un.modulenamep) print_info_anyfail("Copy specification", "Only specifications are copied.")
    val text = kiv.fileio.file.read_file_into_string(unitfile(un))
    val name = read_new_unitname("Copy specification", lformat("Name of the copy of ~A:", un.name))
    create_unit(Specname(name), Devspec(name, devinfodvg.devget_spec(un.name).specusing, Unitcreated, None, ""), text)
  }

  /****** adding units that have a folder *******/

  /** The folders of units of the kind that have a file but no entry in the graph. */
  private[kivstate] def unit_folders_not_in_dvg(modulep : Boolean) : List[String] = {
    val (dir, fname, names) =
      if (modulep) (GlobalFileDirNames.default_module_directory, GlobalFileDirNames.module_file_name, devinfodvg.devmodnames)
      else (GlobalFileDirNames.default_specs_directory, GlobalFileDirNames.specification_file_name, devinfodvg.devspecnames)
    kiv.fileio.file.list_directory(dir).sorted
      .filter(n => !names.contains(n) && kiv.fileio.file.file_existsp(concdir(concdir(dir, n), fname)))
  }

  /** Adds units chosen by the user from the folders that are not in the graph, as created units. */
  private[kivstate] def add_units(title : String, specsp : Boolean, modsp : Boolean) : Devinfo = {
    val candidates = (if (specsp) unit_folders_not_in_dvg(false).map(n => Specname(n) : Unitname) else Nil) :::
                     (if (modsp) unit_folders_not_in_dvg(true).map(n => Modulename(n) : Unitname) else Nil)
    if (candidates.isEmpty) print_info_anyfail(title, "Every unit folder of the project is in the development graph.")
    val chosen = DialogFct.select_set(title, "Add which units?", candidates.map(un => (un.pp_unitname, un)))
    val dvg = chosen.foldLeft(devinfodvg)((dvg, un) =>
      if (un.modulenamep) dvg.copy(devmodlist = dvg.devmodlist :+ Devmod(un.name, "", "", Unitcreated, None, ""))
      else dvg.copy(devspeclist = dvg.devspeclist :+ Devspec(un.name, Nil, Unitcreated, None, "")))
    with_dvg(dvg)
  }

  def AddUnits : Devinfo = add_units("Add units", true, true)
  def specificationAdd : Devinfo = add_units("Add specifications", true, false)
  def moduleAdd : Devinfo = add_units("Add modules", false, true)

  /** Opens the unit and adds the new theorems of its sequents file to its theorem base. */
  def AddTheoremUnit(unitname : Unitname) : Devinfo = WorkOnUnit(Some(unitname)).devinput_load_new_lemmas

  /** Asks for an installed unit and opens it. */
  def LoadUnit : Devinfo = WorkOnUnit(None)

  /****** installing *******/

  /**
   * Parses the created unit's file and installs it; the specifications it uses must be installed.
   * An installed specification has its theorem base: without one it gets that of its axioms and
   * proof obligations, as its first opening would make it.
   */
  def InstallUnit(unitname : Unitname) : Devinfo = {
    val du = devinfodvg.get_devunit(unitname)
    if (!du.unitstatus.unitcreatedp) print_info_anyfail("Install", lformat("~A is installed already.", unitname.pp_unitname))
    DialogFct.write_status("Installing " + unitname.pp_unitname + " ...")
    val devinfo = with_dvg(replace_unit(devinfodvg, parse_devunit(unitname, devinfodvg)))
    val lemmadir = unitlemmadir(unitname)
    if (!unitname.modulenamep && !kiv.fileio.file.file_existsp(concdir(lemmadir.truename, GlobalFileDirNames.global_lemma_filename)))
      devinfo.complete_unit_base(unitname, devinfo.devinfodvg.get_spec_dvg(unitname.name),
                                 kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(lemmadir), lemmadir)
    devinfo
  }

  /** Installs the created units, each after those of them that it uses. */
  def InstallSpecifications(unitnames : List[Unitname]) : Devinfo = {
    val todo = unitnames.filter(un => devinfodvg.get_devunit(un).unitstatus.unitcreatedp)
    def round(devinfo : Devinfo, todo : List[Unitname]) : Devinfo =
      if (todo.isEmpty) devinfo
      else {
        val installed = devinfo.devinfodvg.devinstalledspecs
        // those whose used units (as far as the graph knows them) are installed; else all, to show the error
        val ready = todo.filter(un => devinfo.devinfodvg.get_devunit(un).unit_get_used_units.forall(n => installed.contains(n) || !todo.contains(Specname(n))))
        val next = if (ready.isEmpty) todo.head else ready.head
        round(devinfo.InstallUnit(next), todo.filterNot(_ == next))
      }
    round(this, todo)
  }

  def InstallModule : Devinfo = InstallUnit(choose_unit("Install module", true, _.unitcreatedp))

  /****** uninstalling *******/

  /** Makes the installed unit a created one again; no installed unit may use it. */
  def UninstallUnit(unitname : Unitname) : Devinfo = {
    val dvg = devinfodvg
    val du = dvg.get_devunit(unitname)
    if (!(du.unitstatus.unitinstalledp || du.unitstatus.unitinvalidp))
      print_info_anyfail("Uninstall", lformat("~A is not installed, or it is proved or locked.", unitname.pp_unitname))
    val users = dvg.dvg_get_usersof_unit(du).filterNot(_.unitstatus.unitcreatedp)
    if (users.nonEmpty)
      print_info_anyfail("Uninstall", lformat("~A is used by the installed units ~{~A~^, ~}.", unitname.pp_unitname,
                                              users.map(_.unitname.pp_unitname)))
    val devinfo = close_if_open(unitname)
    devinfo.with_dvg(replace_unit(devinfo.devinfodvg, created_unit(du)))
  }

  /** Uninstalls the units, each after those of them that use it. */
  def UninstallSpecifications(unitnames : List[Unitname]) : Devinfo = {
    def round(devinfo : Devinfo, todo : List[Unitname]) : Devinfo =
      if (todo.isEmpty) devinfo
      else {
        val dvg = devinfo.devinfodvg
        val ready = todo.filter(un => dvg.dvg_get_usersof_unit(dvg.get_devunit(un))
                                         .forall(u => u.unitstatus.unitcreatedp || !todo.contains(u.unitname)))
        val next = if (ready.isEmpty) todo.head else ready.head
        round(devinfo.UninstallUnit(next), todo.filterNot(_ == next))
      }
    round(this, unitnames.filterNot(un => devinfodvg.get_devunit(un).unitstatus.unitcreatedp))
  }

  def UninstallModule : Devinfo =
    UninstallUnit(choose_unit("Uninstall module", true, st => st.unitinstalledp || st.unitinvalidp))

  /****** reloading *******/

  /**
   * Parses the installed unit's file again. A unit in the proved state leaves it first; a locked
   * unit is not reloaded. If its specification changed, the installed units that use it become
   * invalid. A unit that was open is opened again.
   */
  def ReloadonlythisUnit(unitname : Unitname) : Devinfo = {
    val du = devinfodvg.get_devunit(unitname)
    if (du.unitstatus.unitcreatedp) print_info_anyfail("Reload", lformat("~A is not installed.", unitname.pp_unitname))
    if (du.unitstatus.unitlockedp) print_info_anyfail("Reload", lformat("~A is locked.", unitname.pp_unitname))
    val wasopen = unit_loadedp(unitname)
    val wascurrent = currentUnit.contains(unitname)
    // read first: a file that can't be read leaves the unit open, in the windows too
    DialogFct.write_status("Reloading " + unitname.pp_unitname + " ...")
    val newdu = parse_devunit(unitname, devinfodvg)
    val devinfo0 = close_if_open(unitname)
    val devinfo1 = if (du.unitstatus.unitprovedp) devinfo0.leave_proved_state_save_dvg(List(List(unitname))) else devinfo0
    val changedp = if (unitname.modulenamep) newdu.modmodule != du.modmodule else newdu.specspec != du.specspec
    val dvg1 = replace_unit(devinfo1.devinfodvg, newdu)
    val dvg = if (!changedp) dvg1
              else all_users(dvg1, List(unitname)).filter(_.unitstatus.unitinstalledp)
                     .foldLeft(dvg1)((dvg, u) => dvg.set_unit_status(u.unitname, Unitinvalid))
    val devinfo = devinfo1.with_dvg(dvg)
    if (!wasopen) devinfo
    else if (wascurrent) devinfo.WorkOnUnit(Some(unitname))
    else {
      val reopened = devinfo.open_unit(unitname).copy(currentUnit = devinfo.currentUnit)
      reopened.dlg_send_open_units
      reopened
    }
  }

  /** Reloads the unit and then the installed units that use it, each after the units it uses. */
  def ReloadUnit(unitname : Unitname) : Devinfo = {
    val users = all_users(devinfodvg, List(unitname)).filter(u => !u.libp && (u.unitstatus.unitinstalledp || u.unitstatus.unitinvalidp))
    reload_in_order(ReloadonlythisUnit(unitname), users.map(_.unitname))
  }

  private[kivstate] def reload_in_order(devinfo : Devinfo, todo : List[Unitname]) : Devinfo =
    if (todo.isEmpty) devinfo
    else {
      val dvg = devinfo.devinfodvg
      val below = (un : Unitname) => dvg.devallusingnames(dvg.get_devunit(un).unit_get_used_units.toSet)
      val ready = todo.filter(un => !todo.exists(other => other != un && other.specnamep && below(un).contains(other.name)))
      val next = if (ready.isEmpty) todo.head else ready.head
      reload_in_order(devinfo.ReloadonlythisUnit(next), todo.filterNot(_ == next))
    }

  /**
   * Reloads the unit (without one: the current unit, else one the user chooses), the installed
   * units of the project below it and those that use it, each after the units it uses.
   */
  def ReloadUnitFull(unitname : Option[Unitname]) : Devinfo = {
    val un = unitname.orElse(currentUnit).getOrElse(
      choose_unit("Reload", false, st => st.unitinstalledp || st.unitinvalidp))
    val dvg = devinfodvg
    val reloadable = (du : Devunit) => !du.libp && (du.unitstatus.unitinstalledp || du.unitstatus.unitinvalidp)
    val below = dvg.devallusingnames(dvg.get_devunit(un).unit_get_used_units.toSet).toList
                   .map(dvg.devget_spec).filter(reloadable).map(_.unitname)
    val users = all_users(dvg, List(un)).filter(reloadable).map(_.unitname)
    reload_in_order(this, below ::: List(un) ::: users)
  }

  def ReloadModule : Devinfo =
    ReloadUnit(choose_unit("Reload module", true, st => st.unitinstalledp || st.unitinvalidp))

  def ReloadSpecification : Devinfo =
    ReloadUnit(choose_unit("Reload specification", false, st => st.unitinstalledp || st.unitinvalidp))

  /****** deleting *******/

  /**
   * Removes a created unit, or a library unit, from the graph; the folder of a created unit of the
   * project is deleted if the user confirms. No unit of the graph may use it.
   */
  def DeleteUnit(unitname : Unitname) : Devinfo = {
    val dvg = devinfodvg
    val du = dvg.get_devunit(unitname)
    if (!du.unitstatus.unitcreatedp && !du.libp)
      print_info_anyfail("Delete", lformat("~A is installed: uninstall it first.", unitname.pp_unitname))
    val users = dvg.dvg_get_usersof_unit(du)
    if (users.nonEmpty)
      print_info_anyfail("Delete", lformat("~A is used by ~{~A~^, ~}.", unitname.pp_unitname, users.map(_.unitname.pp_unitname)))
    val devinfo = close_if_open(unitname)
    if (du.libp) remove_library_entries(List(unitname))
    else {
      val dir = unitname.localunitdir.truename
      if (kiv.fileio.file.file_existsp(dir) &&
          print_confirm(lformat("Delete the folder ~A with all its files?", dir)))
        kiv.gui.file.delete_dir_til_ok(Directory(dir))
    }
    devinfo.with_dvg(remove_unit(devinfo.devinfodvg, unitname))
  }

  /** Deletes the units, each after those of them that use it. */
  def DeleteSpecifications(unitnames : List[Unitname]) : Devinfo = {
    def round(devinfo : Devinfo, todo : List[Unitname]) : Devinfo =
      if (todo.isEmpty) devinfo
      else {
        val dvg = devinfo.devinfodvg
        val ready = todo.filter(un => dvg.dvg_get_usersof_unit(dvg.get_devunit(un)).forall(u => !todo.contains(u.unitname)))
        val next = if (ready.isEmpty) todo.head else ready.head
        round(devinfo.DeleteUnit(next), todo.filterNot(_ == next))
      }
    round(this, unitnames)
  }

  def DeleteModule() : Devinfo = DeleteUnit(choose_unit("Delete module", true, _.unitcreatedp))

  /****** renaming *******/

  /**
   * Renames a unit of the project that no unit uses (their files would name it): its folder and
   * its entry in the graph. An installed unit is read again under the new name.
   */
  def renameUnit(originalName : Unitname, newName : Option[String]) : Devinfo = {
    val dvg = devinfodvg
    val du = dvg.get_devunit(originalName)
    if (du.libp) print_info_anyfail("Rename", lformat("~A is a library unit.", originalName.pp_unitname))
    if (du.unitstatus.unitprovedp || du.unitstatus.unitlockedp)
      print_info_anyfail("Rename", lformat("~A is proved or locked.", originalName.pp_unitname))
    val users = dvg.dvg_get_usersof_unit(du)
    if (users.nonEmpty)
      print_info_anyfail("Rename", lformat("~A is used by ~{~A~^, ~}.", originalName.pp_unitname, users.map(_.unitname.pp_unitname)))
    val name = newName.map(n => UnitNameValidator(dvg.devspecnames ::: dvg.devmodnames :::
                                                  kiv.fileio.file.list_directory(GlobalFileDirNames.default_specs_directory) :::
                                                  kiv.fileio.file.list_directory(GlobalFileDirNames.default_module_directory)).validate(n)._1)
                      .getOrElse(read_new_unitname("Rename", lformat("New name of ~A:", originalName.pp_unitname)))
    val devinfo = close_if_open(originalName)
    val newun : Unitname = if (originalName.modulenamep) Modulename(name) else Specname(name)
    kiv.gui.file.rename_til_ok(originalName.localunitdir.truename.stripSuffix("/"), newun.localunitdir.truename.stripSuffix("/"))
    val renamed : Devunit = du match {
      case d : Devspec => d.copy(specname = name)
      case d : Devmod => d.copy(modname = name)
    }
    val dvg1 = remove_unit(devinfo.devinfodvg, originalName)
    val dvg2 = if (newun.modulenamep) dvg1.copy(devmodlist = dvg1.devmodlist :+ renamed)
               else dvg1.copy(devspeclist = dvg1.devspeclist :+ renamed)
    val dvg3 = if (renamed.unitstatus.unitcreatedp) dvg2
               else replace_unit(dvg2, devinfo.copy(devinfodvg = dvg2).parse_devunit(newun, dvg2).set_unitstatus(renamed.unitstatus))
    devinfo.with_dvg(dvg3)
  }

  def renameSpecification() : Devinfo =
    renameUnit(choose_unit("Rename specification", false, st => !st.unitprovedp && !st.unitlockedp), None)

  def renameModule() : Devinfo =
    renameUnit(choose_unit("Rename module", true, st => !st.unitprovedp && !st.unitlockedp), None)

  /****** the proved state *******/

  /** The spec lemmas that the proofs of the unit's theorems use (from their proof infos). */
  private[kivstate] def used_speclemma_seqs(un : Unitname) : List[Seq] = {
    val lemmadir = unitlemmadir(un)
    val base = kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(lemmadir)
    base.thelemmas.flatMap { l =>
      val infofile = concdir(lemmadir.truename, l.infofilename)
      if (l.proofexistsp && kiv.fileio.file.file_existsp(infofile))
        kiv.lemmabase.Basicfuns.load_proofinfo_til_ok(None, infofile).speclemmas_of_proofinfo
      else Nil
    }.distinct
  }

  /**
   * The units (each installed, all theorems proved) enter the proved state together: each lemma
   * of a specification below them that their proofs use gets a lock for the group, and each unit
   * stores the names of the specifications below it whose lemmas it locks.
   */
  def EnterProvedState(unitnames : List[Unitname]) : Devinfo = {
    val title = "Enter proved state"
    val units = if (unitnames.nonEmpty) unitnames
      else {
        val cands = all_units(devinfodvg).filter(du => !du.libp && du.unitstatus.unitinstalledp).map(_.unitname)
        if (cands.isEmpty) print_info_anyfail(title, "There is no installed unit.")
        DialogFct.select_set(title, "Which units enter the proved state?", cands.map(un => (un.pp_unitname, un)))
      }
    if (units.isEmpty) fail
    for (un <- units) {
      val du = devinfodvg.get_devunit(un)
      if (du.libp || !du.unitstatus.unitinstalledp) print_info_anyfail(title, lformat("~A is not an installed unit of the project.", un.pp_unitname))
      val unproved = kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(unitlemmadir(un)).thelemmas.unproved_lemmas
      if (unproved.nonEmpty)
        print_info_anyfail(title, lformat("~A has theorems that are not proved:~%~{~A~%~}", un.pp_unitname, unproved.sorted))
    }
    val devinfo0 = units.foldLeft(this)((devinfo, un) => devinfo.close_if_open(un))
    DialogFct.write_status("Entering the proved state ...")
    val used = units.flatMap(used_speclemma_seqs).distinct
    val below = units.flatMap(units_below).distinct.sorted
    val locked = below.flatMap { spec =>
      val base = kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(unitlemmadir(Specname(spec)))
      val names = base.thelemmas.filter(l => l.lemmagoal.seqgoalp && used.contains(l.thelemma)).map(_.lemmaname)
      if (names.isEmpty) Nil
      else {
        val dir = unitdir(Specname(spec))
        val locks = kiv.gui.file.load_provedstatelocks_til_ok(dir)
        val newlocks = names.filterNot(n => locks.exists(_._1 == n)).map(n => (n, List(units))) :::
          locks.map { case (lem, groups) => if (names.contains(lem)) (lem, groups :+ units) else (lem, groups) }
        kiv.gui.file.save_provedstatelocks_til_ok(newlocks, dir)
        List(spec)
      }
    }
    for (un <- units) kiv.gui.file.save_provedstateinfo_til_ok(locked.filter(units_below(un).contains), unitdir(un))
    val dvg = units.foldLeft(devinfo0.devinfodvg)((dvg, un) => dvg.set_unit_status(un, Unitproved))
    val new_units = devinfo0.devinfounits.map { unit_info =>
      if (!locked.contains(unit_info.unitinfoname.name) || unit_info.unitinfoname.modulenamep) unit_info
      else {
        val sysinfo = unit_info.unitinfosysinfo
        val locks = kiv.gui.file.load_provedstatelocks_til_ok(unitdir(unit_info.unitinfoname))
        unit_info.copy(unitinfosysinfo = sysinfo.setSysdatas(sysinfo.sysdatas.copy(provedstatelocks = locks)))
      }
    }
    devinfo0.copy(devinfounits = new_units).with_dvg(dvg)
  }

  def EnterProvedStateCurrent() : Devinfo = EnterProvedState(List(devinfocurrentunit))

  def EnterProvedStateModule() : Devinfo = EnterProvedState(List(choose_unit("Enter proved state", true, _.unitinstalledp)))

  def EnterProvedStateSpecification : Devinfo =
    EnterProvedState(List(choose_unit("Enter proved state", false, _.unitinstalledp)))

  /****** checks *******/

  /**
   * Reads the files of the installed specifications of the project again and shows those whose
   * specification is no longer the installed one, or no longer reads.
   */
  def checkSpecifications : Devinfo = {
    DialogFct.write_status("Checking the specifications ...")
    val dvg = devinfodvg
    val results = dvg.devspeclist.filter(du => !du.libp && du.specspec.isDefined).map { du =>
      val text = kiv.fileio.file.read_file_into_string(unitfile(du.unitname))
      val msg = try {
        val (_, tospec) = Parse.parse_prespec(text, dvg.getokdevspecs(du.specname))
        if (Some(tospec(du.specname)) == du.specspec) "" else "changed"
      } catch { case x : KIVError => "does not read: " + errortext(x) }
      (du.specname, msg)
    }.filter(_._2 != "")
    print_titled_info("Check specifications", "The installed specifications whose files changed:",
      if (results.isEmpty) "none" else lformat("~{~A~%~}", results.map { case (n, m) => n + ": " + m }))
    this
  }

  /**
   * Shows the library units whose library is not a known project, or whose folder is missing in
   * it.
   */
  def checkLibraries : Devinfo = {
    val libunits = all_units(devinfodvg).filter(_.libp)
    val problems = libunits.flatMap { du =>
      try {
        val (dir, _) = unitdir_why(du.unitname)
        if (kiv.fileio.file.file_existsp(dir.truename)) Nil
        else List(lformat("~A: the folder ~A of library ~A is missing.", du.unitname.pp_unitname, dir.truename, du.libname))
      } catch { case x : KIVError => List(lformat("~A: ~A", du.unitname.pp_unitname, errortext(x))) }
    }
    print_titled_info("Check libraries", lformat("~A library units.", libunits.length),
      if (problems.isEmpty) "All library units are found." else lformat("~{~A~%~}", problems))
    this
  }

  /** Removes the entries of library units from the libraries file of the project. */
  private[kivstate] def remove_library_entries(unitnames : List[Unitname]) : Unit = {
    val fname = GlobalFileDirNames.library_info_file_name
    if (kiv.fileio.file.file_existsp(fname)) {
      val kind = (un : Unitname) => if (un.modulenamep) "module" else "spec"
      val entries = kiv.fileio.file.read_stringlists_from_file(fname)
      val kept = entries.filterNot(e => e.length == 3 && unitnames.exists(un => un.name == e.head && kind(un) == e(1)))
      kiv.fileio.file.write_lines_into_file(fname, kept.map(_.mkString(" ")), false)
    }
  }

  /****** the project *******/

  /** Gives the project (its graph, the state, the status line and its entry in the projects file) a new name. */
  def changeProjectname : Devinfo = {
    val name = DialogFct.read_input_validate[String]("Change project name", "New name of the project:", true,
                                                     NullValidator, Some(devinfodvg.projectname)).trim
    if (name == "") fail
    // the projects file names the project's folder by the new name, so that it is no other project
    val here = (path : String) => new File(kiv.fileio.file.expand_filename(path)).getCanonicalFile == new File(kiv.fileio.file.pwd).getCanonicalFile
    val fname = kiv.fileio.LoadFct.load_projects_file_name_file_if_exists(Directory("./")).getOrElse(GlobalFileDirNames.cosi_projects_file_name)
    if (kiv.fileio.file.file_existsp(fname))
      kiv.gui.file.overwrite_til_ok(kiv.fileio.file.read_lines_from_file(fname).map { line =>
        kiv.util.MoreStringFct.divide_line_into_tokens(line) match {
          case List(old, path, category) if !old.startsWith(";") && here(path) => List(name, path, category).mkString(" ")
          case _ => line
        }
      }.mkString("", "\n", "\n"), fname)
    val devinfo = copy(projectname = name, devinfoprojects = devinfoprojects.map(p => if (here(p.path)) p.copy(name = name) else p))
      .with_dvg(devinfodvg.copy(projectname = name))
    devinfo.restore_message()
    devinfo
  }

  /** Removes the lock of the project's folder, if the user confirms. */
  def unlockProjectDir : Devinfo = {
    val dir = Directory("./")
    if (kiv.lemmabase.Basicfuns.check_lockdir(dir)) print_info_anyfail("Unlock", "The project folder is not locked.")
    if (print_confirm(lformat("Really unlock the folder ~A?", new File(kiv.fileio.file.pwd).getPath)))
      kiv.lemmabase.Basicfuns.unlockdir(dir)
    this
  }

  /****** library units *******/

  /** The entries (name, kind, library) of the libraries file of the project. */
  private[kivstate] def library_entries : List[List[String]] = {
    val fname = GlobalFileDirNames.library_info_file_name
    if (!kiv.fileio.file.file_existsp(fname)) Nil
    else kiv.fileio.file.filter_stringlists(kiv.fileio.file.read_stringlists_from_file(fname)).filter(_.length == 3)
  }

  private[kivstate] def save_library_entries(entries : List[List[String]]) : Unit =
    kiv.fileio.file.write_lines_into_file(GlobalFileDirNames.library_info_file_name, entries.map(_.mkString(" ")), false)

  private[kivstate] def unitkind(un : Unitname) : String = if (un.modulenamep) "module" else "spec"

  /** The development graph of another project, read from its folder. */
  private[kivstate] def library_dvg(libname : String) : Devgraph = {
    val dir = kiv.util.Misc.project_directory(libname, devinfoprojects, true)
    kiv.fileio.file.load_obj(None, concdir(dir, GlobalFileDirNames.devgraph_file_name)).asInstanceOf[Devgraph]
  }

  private[kivstate] def choose_project(title : String, label : String) : String = {
    val projects = devinfoprojects.map(_.name).filter(_ != projectname).distinct.sorted
    if (projects.isEmpty) print_info_anyfail(title, "There is no other project.")
    OutputFunctions.print_buttonlist_2(title, label, projects.map(p => (p, p)))
  }

  /**
   * Imports installed units of another project (dir_sels: the project, by name or folder, and the
   * names of its units; else the user chooses) as library units, with the specifications they
   * use: they go into the graph and the libraries file.
   */
  def Import(dir_sels : Option[(String, List[String])]) : Devinfo = {
    val title = "Import"
    val (libname, selected) = dir_sels match {
      case Some((dir, sels)) =>
        val here = (p : kiv.fileio.Project) =>
          new File(kiv.fileio.file.expand_filename(p.path)).getCanonicalFile == new File(kiv.fileio.file.expand_filename(dir)).getCanonicalFile
        val lib = devinfoprojects.find(p => p.name == dir).orElse(devinfoprojects.find(here))
                                 .getOrElse(print_info_anyfail(title, lformat("~A is not a project of the projects file.", dir))).name
        (lib, sels)
      case None =>
        val lib = choose_project(title, "Import units from which project?")
        val libdvg = library_dvg(lib)
        val own = devinfodvg.devspecnames ::: devinfodvg.devmodnames
        val cands = all_units(libdvg).filter(du => !du.unitstatus.unitcreatedp && !own.contains(du.unitname.name)).map(_.unitname.name).sorted
        if (cands.isEmpty) print_info_anyfail(title, lformat("~A has no installed unit that is not here.", lib))
        (lib, DialogFct.select_set(title, "Import which units?", cands.map(n => (n, n))))
    }
    val libdvg = library_dvg(libname)
    val units = selected.map(n => all_units(libdvg).find(_.unitname.name == n)
                                   .getOrElse(print_info_anyfail(title, lformat("~A has no unit ~A.", libname, n))))
    val specnames = libdvg.devallusingnames(units.flatMap(du => if (du.unitname.modulenamep) du.unit_get_used_units else List(du.specname)).toSet)
    val newunits = (specnames.toList.sorted.map(libdvg.devget_spec) ::: units.filter(_.unitname.modulenamep))
      .filterNot(du => (devinfodvg.devspecnames ::: devinfodvg.devmodnames).contains(du.unitname.name))
    newunits.find(_.unitstatus.unitcreatedp).foreach(du =>
      print_info_anyfail(title, lformat("~A is not installed in ~A.", du.unitname.pp_unitname, libname)))
    val libunits = newunits.map {
      case du : Devspec => du.copy(specstatus = Unitinstalled, libname = if (du.libp) du.libname else libname)
      case du : Devmod => du.copy(modstatus = Unitinstalled, libname = if (du.libp) du.libname else libname)
    }
    save_library_entries(library_entries ::: libunits.map(du => List(du.unitname.name, unitkind(du.unitname), du.libname)))
    with_dvg(devinfodvg.copy(devspeclist = devinfodvg.devspeclist ::: libunits.filter(_.unitname.specnamep),
                             devmodlist = devinfodvg.devmodlist ::: libunits.filter(_.unitname.modulenamep)))
  }

  /**
   * Library units chosen by the user become units of the project: their folders are copied into
   * the project (where it has none of the unit's own) and their entries leave the libraries file.
   */
  def unmakeLibrary : Devinfo = {
    val libunits = all_units(devinfodvg).filter(_.libp)
    if (libunits.isEmpty) print_info_anyfail("Unmake library", "The project has no library units.")
    val chosen = DialogFct.select_set("Unmake library", "Which library units become units of the project?",
                                      libunits.map(du => (du.unitname.pp_unitname + " (" + du.libname + ")", du.unitname)))
    val devinfo = chosen.foldLeft(this)((devinfo, un) => devinfo.close_if_open(un))
    for (un <- chosen) {
      val target = un.localunitdir.truename
      // a folder of the unit in the project (Make Library leaves it) is its folder again
      if (!kiv.fileio.file.file_existsp(target)) {
        kiv.gui.file.mkdirhier(Directory(target))
        if (!kiv.fileio.file.copydir(devinfo.unitdir(un).truename, target))
          print_info_anyfail("Unmake library", lformat("The folder of ~A could not be copied.", un.pp_unitname))
      }
    }
    remove_library_entries(chosen)
    val dvg = chosen.foldLeft(devinfo.devinfodvg)((dvg, un) => replace_unit(dvg, dvg.get_devunit(un) match {
      case du : Devspec => du.copy(libname = "")
      case du : Devmod => du.copy(libname = "")
    }))
    devinfo.with_dvg(dvg)
  }

  /** The library units come from another project (which must hold them) from now on. */
  private[kivstate] def move_library_units(title : String, unitnames : List[Unitname]) : Devinfo = {
    val lib = choose_project(title, "Which project is the library of these units now?")
    val libdvg = library_dvg(lib)
    unitnames.foreach(un => if (!all_units(libdvg).exists(du => du.unitname == un && !du.unitstatus.unitcreatedp))
      print_info_anyfail(title, lformat("~A has no installed ~A.", lib, un.pp_unitname)))
    val devinfo = unitnames.foldLeft(this)((devinfo, un) => devinfo.close_if_open(un))
    save_library_entries(library_entries.map(e =>
      if (unitnames.exists(un => un.name == e.head && unitkind(un) == e(1))) List(e.head, e(1), lib) else e))
    val dvg = unitnames.foldLeft(devinfo.devinfodvg)((dvg, un) => replace_unit(dvg, dvg.get_devunit(un) match {
      case du : Devspec => du.copy(libname = lib)
      case du : Devmod => du.copy(libname = lib)
    }))
    devinfo.with_dvg(dvg)
  }

  def renameLibrary(unitNames : List[Unitname]) : Devinfo = {
    unitNames.foreach(un => if (!devinfodvg.unit_lib_p(un))
      print_info_anyfail("Rename library", lformat("~A is not a library unit.", un.pp_unitname)))
    move_library_units("Rename library", unitNames)
  }

  /** All units of one library come from another project from now on. */
  def renameEntireLibrary() : Devinfo = {
    val libs = all_units(devinfodvg).filter(_.libp).map(_.libname).distinct.sorted
    if (libs.isEmpty) print_info_anyfail("Rename library", "The project has no library units.")
    val lib = OutputFunctions.print_buttonlist_2("Rename library", "Rename which library?", libs.map(l => (l, l)))
    move_library_units("Rename library", all_units(devinfodvg).filter(_.libname == lib).map(_.unitname))
  }

  /****** the spec theorems of the current unit *******/

  /**
   * Checks that the proofs of the current unit use only theorems of the specifications below it
   * (and simplifier rules) that exist; the theorems whose proofs use others become invalid.
   */
  def CheckSpecTheorems() : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    DialogFct.write_status("Checking the spec theorems ...")
    val base0 = unit_info.unitinfobase
    val seqs = (l : kiv.lemmabase.Lemmainfo0) => if (l.lemmagoal.seqgoalp) List(l.thelemma, l.thelemmawithglobalsimpfeatures.seq) else Nil
    val spec_seqs = devinfospecbases.extract((l, _, _) => seqs(l)).flatten ::: base0.thelemmas.flatMap(seqs)
    val (msgs, base) = base0.thelemmas.map(_.lemmaname).foldLeft((List[String](), base0)) { case ((msgs, base), name) =>
      val (newmsgs, newbase) = base.check_proofinfo(name, spec_seqs, unit_info.unitinfocursig)
      (msgs ::: newmsgs, newbase)
    }
    print_titled_info("Check spec theorems", devinfocurrentunit.pp_unitname,
      if (msgs.isEmpty) "All proofs use existing spec theorems." else msgs.mkString("\n"))
    if (msgs.isEmpty) this
    else {
      val devinfo = put_unitinfo(unit_info.copy(unitinfobase = base, unitinfosysinfo = sysinfo.setBasemodifiedp(true)))
      devinfo.dlg_send_current_theorembase
      devinfo
    }
  }
}
