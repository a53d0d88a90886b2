/*
 * Devinfo-bound helpers that check whether units may be discarded, record backtrack points, and
 * work out where a unit's files live. The trait is self-typed to Devinfo, so it reads the unit
 * list, project list and current project directly from the state it is mixed into. Unit locations
 * start at unitdir_why, which resolves library units through Misc.project_directory. unitdir,
 * unitfile, unitlemmadir and the relative-path helpers all derive from that result.
 */
package kiv.util

import kiv.kivstate.Unitinfo
import kiv.fileio.{GlobalFileDirNames, LoadFct}
import kiv.printer.Prettyprint._
import kiv.project.Unitname
import kiv.util.Basicfuns._
import kiv.fileio.Directory
import kiv.kivstate.Devinfo
import kiv.fileio.file
import kiv.util.Primitive._
import kiv.util.MoreStringFct._

trait MiscDevinfo{
  self : Devinfo =>
  /**
   * True exactly when no unit has a theorem base that still needs saving. Current proofs are not
   * considered here.
   */
  def can_discard_units(): Boolean = {
    val units = devinfounits
    val bad_units = filterMap(units,
      (x: Unitinfo) => if (x.unitinfobase.base_needs_savep) Some(x.unitinfoname.pp_unitname) else None)
    bad_units.isEmpty
  }

  def can_discard_unit(unit_name: Unitname): Boolean =
    if (!unit_loadedp(unit_name)) true
    else {
      val unit_info = find_unitinfo(unit_name)
      val curp = unit_info.unitinfosysinfo.current_proofp
      val basemodp = unit_info.unitinfobase.base_needs_savep
      // The expression reduces to neither a current proof nor a modified base. An unloaded unit
      // can always be discarded.
      !(curp && basemodp || curp || basemodp)
    }

  def ok_to_discard_units(silent: Boolean = false) {
    val bad_units = filterMap(devinfounits, (x: Unitinfo) =>
				 if (x.unitinfobase.base_needs_savep) Some(x.unitinfoname.pp_unitname) else None)
    if (!(bad_units.isEmpty)) {
      // In silent mode the call fails without listing the units. Otherwise the warning names every
      // unit whose base needs saving.
      if (silent) fail
      else
        print_warning_fail(lformat("\nThe following units have either locked theorems or a modified theorem base:~2%" +
				   "~{    ~A~%~}~%~\n" +
                                   "Switch to the units, save the theorem base or discard the current proof ~%~\n" +
                                   "(as appropriate), and retry the command.", bad_units))
    }
  }

  def ok_to_discard_unit(unit_name: Unitname) {
    if (!unit_loadedp(unit_name)) return
    val unit_info = find_unitinfo(unit_name)
    val curp = unit_info.unitinfosysinfo.current_proofp
    val basemodp = unit_info.unitinfobase.base_needs_savep
    // The combined case must be tested first, or the current-proof branch alone would hide the
    // modified base.
    if (curp && basemodp)
      print_warning_fail(lformat("\nUnit ~A has a current proof and a modified theorem base. ~%~\n" +
				 "Discard the proof, save the theorem base and retry the command.",
				 unit_name.pp_unitname))
    else if (curp)
      print_warning_fail(lformat("\nUnit ~A has a current proof. Discard the proof and retry the command.",
				 unit_name.pp_unitname))
    else if (basemodp)
      print_warning_fail(lformat("\nUnit ~A has a modified theorem base. Save the theorem base and retry the command.",
				 unit_name.pp_unitname))
  }

  def check_nodevunits() {
    if (!(devinfounits.isEmpty))
      print_info_fail("", lformat("You can't use this command when you have current units."))
  }

  /**
   * Snapshots the current unit's proof tree, goal infos and base into its sysinfo and returns the
   * updated Devinfo. The receiver is not changed in place, so the caller must keep the result.
   */
  def set_a_backtrackpoint_devinfo: Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val tree_info = unit_info.unitinfotreeinfo
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    val new_sysinfo = sysinfo.set_a_backtrackpoint(c_tree, seq_info, base)
    val new_devinfo = set_devinfosysinfo(new_sysinfo)
    new_devinfo
  }

  def relativecurrentdir: String = {
    // errorp is false, so an unknown project yields "" and the working directory is used instead.
    val cur_dir0 = Misc.project_directory(projectname, devinfoprojects, false)
    val cur_dir = if (cur_dir0 == "") file.pwd else cur_dir0
    val project_dir = file.expand_filename("?/")
    // relativeunitdir_2 appends the result to the expanded projects directory ?/.
    val rel_curdir = string_postfix(cur_dir, project_dir)
    rel_curdir
  }

  def unitdir_why(unit_name: Unitname): (Directory, String) = {
    // When all errors are ignored, a missing library project does not raise an error.
    val ignorep = ignore_all_errorsp
    val dvg = devinfodvg
    val libp = dvg.unit_lib_p(unit_name)
    val lib_name = if (libp) dvg.unitlibname(unit_name) else ""
    val lib_dir = if (libp) Misc.project_directory(lib_name, devinfoprojects, !ignorep) else ""
    val str1 = unit_name.localunitdir.truename
    // Library units live under their library's project directory. Other units use their local
    // directory as is.
    val str2 = if (libp) Directory.concdir(lib_dir, str1) else str1
    // Returns an explanation of how the location was chosen together with the directory, for
    // messages to the user.
    val why =
      if (libp)
	lformat("The location #~A#~%~\n" +
		"                                      (here and below without surrounding #'s) to use was determined as follows:~%~\n" +
		"                                       ~A is a library unit from library #~A#. Its location is~%~\n" +
		"                                       #~A#.~%~\n" +
		"                                       This mapping (library name to directory) was found in the file~%~\n" +
		"                                       #~A# and ?/ expands to #~A#.",
		str2, unit_name.pp_unitname, lib_name, lib_dir, LoadFct.load_projects_file_name_file_if_exists(Directory("./")).getOrElse(GlobalFileDirNames.cosi_projects_file_name), file.expand_filename("?/"))
      else lformat("The location ~A to use was determined as follows: ~A is not a library. Therefore the directory must exist in the current project.",
		   str2, unit_name.pp_unitname)
    (new Directory(str2), why)
  }

  def unitdir(unit_name: Unitname): Directory = unitdir_why(unit_name)._1

  def relativeunitdir(unit_name: Unitname): String =
    // The unit's absolute truename is passed to orl as the alternative.
    orl(relativeunitdir_2(unit_name, relativecurrentdir),
        unitdir(unit_name).truename)

  def osPathToHTMLPath(osPath : String) : String =
  	osPath.replace('\\', '/')
  
  def relativeunitdir_2(unit_name : Unitname, rel_curdir : String) : String =
    orl({
      val unit_dir = unitdir(unit_name).truename
      val project_dir = file.expand_filename("?/")

      // path from the current directory up to the projects directory, then down to the unit directory
      val unitDirPath = new java.io.File(unit_dir).toPath
      // Example: projects dir /p, rel_curdir a/b and unit dir /p/c/d give ../.. up to /p and c/d
      // below it, so the result is ../../c/d.
      val curDirPath = new java.io.File(project_dir + rel_curdir).toPath
      val projectDirPath = new java.io.File(project_dir).toPath

      val relDirToProjectsDir = curDirPath.relativize(projectDirPath)
      // Drops the leading components that belong to the projects directory, which assumes the unit
      // directory lies below it.
      val relDirBelowProjectsDir = unitDirPath.subpath(projectDirPath.getNameCount(), unitDirPath.getNameCount())
      // Separators are turned into forward slashes so the path can be used in HTML links.
      osPathToHTMLPath(relDirToProjectsDir.resolve(relDirBelowProjectsDir).toString())
    }, unitdir(unit_name).truename)

  def unitfile(unit_name: Unitname): String =
    // The file name depends on whether the unit is a module or a specification.
    Directory.concdir(unitdir(unit_name).truename,
		      if (unit_name.modulenamep) GlobalFileDirNames.module_file_name else GlobalFileDirNames.specification_file_name)

  def unitlemmadir(unit_name: Unitname): Directory =
    // The lemma directory is a fixed subdirectory of the unit directory.
    Directory(Directory.concdir(unitdir(unit_name).truename, GlobalFileDirNames.lemma_subdirectory))
}
