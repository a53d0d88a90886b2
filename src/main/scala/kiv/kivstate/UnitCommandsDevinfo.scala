package kiv.kivstate

import kiv.fileio.GlobalFileDirNames
import kiv.gui.IOFunctions.read_lemmaname
import kiv.gui.OutputFunctions
import kiv.lemmabase.SpeclemmabaseList._
import kiv.parser.Parse
import kiv.printer.Prettyprint.{lformat, xpp}
import kiv.project.{Modulename, Specname, UnitStatus, Unitinstalled, Unitlocked, Unitname}
import kiv.simplifier.GenerateRules
import kiv.util.Basicfuns.{print_info_anyfail, print_info_fail, print_titled_info}
import kiv.util.Primitive

/**
 * The commands of the windows on the units of the development graph (their proved and locked
 * states, hiding them in the graph), the parser abbreviations, and the views of specifications
 * and their theorems.
 */
trait UnitCommandsDevinfo {
  self : Devinfo =>

  /****** open units *******/

  def WorkOnSpecification() : Devinfo = WorkOnUnit(Some(ask_unit("Work on specification", false, !_.unitcreatedp)))

  def WorkOnModule() : Devinfo = WorkOnUnit(Some(ask_unit("Work on module", true, !_.unitcreatedp)))

  /****** proved and locked state *******/

  /** A unit of the development graph with a status that passes the test, chosen by the user. */
  private def ask_unit(title : String, modulep : Boolean, test : UnitStatus => Boolean) : Unitname = {
    val dvg = devinfodvg
    val units = if (modulep) dvg.devmodlist.filter(du => !du.libp && test(du.modstatus)).map(du => Modulename(du.modname) : Unitname)
                else dvg.devspeclist.filter(du => !du.libp && test(du.specstatus)).map(du => Specname(du.specname) : Unitname)
    if (units.isEmpty) print_info_anyfail(title, lformat("There is no such ~A.", if (modulep) "module" else "specification"))
    OutputFunctions.print_buttonlist_2(title, "Which unit?", units.map(un => (un.pp_unitname, un)))
  }

  def LeaveProvedStateCurrent() : Devinfo = LeaveProvedState(List(devinfocurrentunit))

  def LeaveProvedStateModule() : Devinfo =
    LeaveProvedState(List(ask_unit("Leave proved state", true, _.unitprovedp)))

  def LeaveProvedStateSpecification() : Devinfo =
    LeaveProvedState(List(ask_unit("Leave proved state", false, _.unitprovedp)))

  /** Gives the units the new status (each must have the old one), saves the development graph and shows the open unit's summary again. */
  private def change_units_status(title : String, unitnames : List[Unitname], old : UnitStatus, status : UnitStatus) : Devinfo = {
    unitnames.foreach(un => if (devinfodvg.get_devunit(un).unitstatus != old)
      print_info_fail(title, lformat("~A is not ~A.", un.pp_unitname, if (old == Unitlocked) "locked" else "installed")))
    val dvg = unitnames.foldLeft(devinfodvg)((dvg, un) => dvg.set_unit_status(un, status))
    dvg.save_devgraph_til_ok()
    val devinfo = copy(devinfodvg = dvg)
    devinfo.correct_window
    devinfo.dlg_send_current_unit_summary
    devinfo
  }

  /** Locks installed units: they may not be changed. */
  def EnterLockedState(unitnames : List[Unitname]) : Devinfo =
    change_units_status("Enter locked state", unitnames, Unitinstalled, Unitlocked)

  def EnterLockedStateCurrent() : Devinfo = EnterLockedState(List(devinfocurrentunit))

  def EnterLockedStateModule() : Devinfo =
    EnterLockedState(List(ask_unit("Enter locked state", true, _.unitinstalledp)))

  def EnterLockedStateSpecification() : Devinfo =
    EnterLockedState(List(ask_unit("Enter locked state", false, _.unitinstalledp)))

  def LeaveLockedState(unitnames : List[Unitname]) : Devinfo =
    change_units_status("Leave locked state", unitnames, Unitlocked, Unitinstalled)

  def LeaveLockedStateCurrent : Devinfo = LeaveLockedState(List(devinfocurrentunit))

  def LeaveLockedStateModule : Devinfo = LeaveLockedState(List(ask_unit("Leave locked state", true, _.unitlockedp)))

  def LeaveLockedStateSpecification : Devinfo =
    LeaveLockedState(List(ask_unit("Leave locked state", false, _.unitlockedp)))

  /** Shows which theorems of the current unit the proofs of units in the proved state use. */
  def viewProvedstateInfo() : Devinfo = {
    val locks = devinfosysinfo.sysdatas.provedstatelocks
    print_titled_info("Proved state", lformat("The theorems of ~A that units in the proved state use:",
                                              devinfocurrentunit.pp_unitname),
      if (locks.isEmpty) "none"
      else lformat("~{~A~%~}", locks.map { case (lem, groups) =>
        lem + ": " + groups.map(_.map(_.pp_unitname).mkString(", ")).mkString("; ") }))
    this
  }

  /** Shows whether all theorems of the current unit are proved, and which are not. */
  def viewEverythingProved : Devinfo = {
    val unproved = devinfosysinfo.all_trans_unproved(devinfobase)
    print_titled_info("Everything proved", devinfocurrentunit.pp_unitname,
      if (unproved.isEmpty) "All theorems are proved."
      else lformat("These theorems are not proved or use theorems that are not proved:~%~{~A~%~}", unproved.sorted))
    this
  }

  /****** the development graph *******/

  /**
   * Hides the unit in the graph of the project (its name goes into the file of hidden units), or
   * shows it again if it is hidden.
   */
  def hideUnit(unitname : Unitname) : Devinfo = {
    val fname = new java.io.File(kiv.fileio.file.pwd, GlobalFileDirNames.devgraph_status_file_name).getPath
    val hidden = if (kiv.fileio.file.file_existsp(fname)) kiv.fileio.file.read_lines_from_file(fname).map(_.trim) else Nil
    if (hidden.contains(unitname.name))
      kiv.fileio.file.write_lines_into_file(fname, hidden.filter(n => n != "" && n != unitname.name), false)
    else kiv.fileio.file.write_lines_into_file(fname, List(unitname.name), true)
    correct_window
    this
  }

  /****** parser abbreviations *******/

  /**
   * Reads the parser abbreviations (names that the parser reads as expressions) from the
   * abbreviations file of the current unit; the parser uses them from now on.
   */
  def LoadParserAbbrevations() : Devinfo = {
    val fname = devinfosysinfo.sysdatas.moduledirectory.truename + GlobalFileDirNames.parser_abbrevs_file_name
    if (!kiv.fileio.file.file_existsp(fname))
      print_info_anyfail("Parser abbreviations", lformat("There is no file ~A.", fname))
    val abbrevs = Parse.parse_parserabbrevs(kiv.fileio.file.read_file_into_string(fname), get_unitinfo.unitinfocursig)
    Parse.set_parser_abbreviations(abbrevs.map(_._1).distinct.map(sym => (sym, abbrevs.filter(_._1 == sym).map(_._2))))
    this
  }

  def ViewParserAbbreviations() : Devinfo = {
    val abbrevs = Parse.get_parser_abbreviations
    print_titled_info("Parser abbreviations", "The abbreviations that the parser reads:",
      if (abbrevs.isEmpty) "none"
      else lformat("~{~A~%~}", abbrevs.map { case (sym, exprs) => lformat("~A: ~{~A~^, ~}", sym.name, exprs) }))
    this
  }

  /****** specifications and their theorems *******/

  /** Shows the specification of the current unit, or one that the user chooses. */
  def viewSpecification : Devinfo =
    if (devinfocurrentunitp && !devinfocurrentunit.modulenamep) {
      print_titled_info("Specification", devinfocurrentunit.pp_unitname, xpp(devinfosysinfo.sysdatas.dataspec))
      this
    } else viewSpecifications

  /** Shows a specification of the project that the user chooses. */
  def viewSpecifications : Devinfo = {
    val name = ask_unit("View specification", false, !_.unitcreatedp).name
    print_titled_info("Specification", name, devinfodvg.pp_spec_dvg(name))
    this
  }

  /** Shows a theorem of a specification below the current unit that the user chooses. */
  def viewSpecTheorems : Devinfo = {
    val choices = devinfospecbases.flatMap(sb => sb.speclbbases.map(ib =>
      (if (ib.instlbname == "") sb.speclbname else sb.speclbname + " " + ib.instlbname,
       (sb.speclbname, ib.instlbname, ib.instlbbase))))
    if (choices.isEmpty) print_info_anyfail("Specification theorems", "The unit uses no specification.")
    val (specname, instname, base) = OutputFunctions.print_buttonlist_2("Specification theorems",
                                                                        "The theorems of which specification?", choices)
    val linfos = base.thelemmas.sortBy(_.lemmaname)
    if (linfos.isEmpty) print_info_anyfail("Specification theorems", lformat("~A has no theorems.", specname))
    val (_, lemname) = read_lemmaname("View which theorem?", linfos.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment)), true)
    devinput_view_speclemma_arg(lemname, specname, instname)
  }

  /**
   * Reads the theorem bases of the specifications below the current unit again, and adjusts the
   * unit's simplifier, forward, elimination and rewrite rules to them.
   */
  def ReloadSpecTheorems : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val oldbases = sysinfo.sysdatas.speclemmabases
    val specbases = used_speclemmabases(devinfocurrentunit)
    val (oldsimps, newsimps) = (oldbases.get_all_simprules(Nil).map(_.thelemmawithglobalsimpfeatures),
                                specbases.get_all_simprules(Nil).map(_.thelemmawithglobalsimpfeatures))
    val (oldforws, newforws) = (oldbases.get_all_forwardrules.map(_.thelemma), specbases.get_all_forwardrules.map(_.thelemma))
    val sysinfo1 = sysinfo.setSysdatas(sysinfo.sysdatas.copy(speclemmabases = specbases,
                                                             elimrulelist = base.gen_elimrules(specbases, true)))
      .set_sysinfo_simpstuff(GenerateRules.detdifference_swf(newsimps, oldsimps), GenerateRules.detdifference_swf(oldsimps, newsimps),
                             Primitive.detdifference(newforws, oldforws), Primitive.detdifference(oldforws, newforws),
                             Nil, Nil, Nil, Nil, base, devinfodvg)
      .compute_context_rewrite_sysinfo(base, unit_info.unitinforecdefs)
    sysinfo1.restore_line()
    put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1))
  }

  def ViewSpecTheorem(specname : String, name : String) : Devinfo = devinput_view_speclemma_arg(name, specname, "")
}
