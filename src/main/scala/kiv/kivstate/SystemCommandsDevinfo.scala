package kiv.kivstate

import kiv.dataasm.reductions.{ProgLabelling, Reduced}
import kiv.fileio.GlobalFileDirNames
import kiv.gui.{DialogFct, OutputFunctions}
import kiv.lemmabase.SpeclemmabaseList._
import kiv.parser.Parse
import kiv.printer.Prettyprint.lformat
import kiv.project.{Devspec, Specname, UnitStatus, Unitcreated, Unitinstalled, Unitinvalid, Unitlocked, Unitname,
                    Unitproved}
import kiv.prog.Opdeclaration0
import kiv.simplifier.GenerateRules
import kiv.spec.{DataASMRenamingSpec, DataASMSpec7, ReducedDataASMSpec, SpecFct}
import kiv.util.{Failure, Primitive}
import kiv.util.Basicfuns.{fail, print_info_anyfail, print_titled_info}

/**
 * The commands of the windows on the project as a whole (repairing it, making units library
 * units, the specifications' kinds), on data ASMs (reductions, renamings, labelled programs), and
 * on the current unit's files: its configuration, hidden simplifier rules, heuristics and parser
 * abbreviations.
 */
trait SystemCommandsDevinfo {
  self : Devinfo =>

  /****** helpers *******/

  /** The lines of a file of the current unit, as lists of words (none without the file). */
  private def unit_stringlists(filename : String) : List[List[String]] = {
    val fname = devinfosysinfo.sysdatas.moduledirectory.truename + filename
    if (!kiv.fileio.file.file_existsp(fname)) Nil
    else kiv.fileio.file.filter_stringlists(kiv.fileio.file.read_stringlists_from_file(fname))
  }

  private def unit_filename(filename : String) : String = devinfosysinfo.sysdatas.moduledirectory.truename + filename

  /** The file of the current unit that names its heuristics, one a line. */
  private val heuristics_file_name = "heuristics"

  private def status_name(status : UnitStatus) : String = status match {
    case Unitcreated => "created"
    case Unitinstalled => "installed"
    case Unitinvalid => "invalid"
    case Unitproved => "proved"
    case Unitlocked => "locked"
  }

  /** The installed data ASM of the unit (of a reduced or renamed data ASM: the reduced or renamed one). */
  private[kivstate] def installed_dataasm(title : String, unitname : Specname) : DataASMSpec7 =
    devinfodvg.devget_spec(unitname.name).specspec match {
      case Some(spec : DataASMSpec7) => spec
      case Some(spec : ReducedDataASMSpec) => spec.reduceddataasm
      case Some(spec : DataASMRenamingSpec) => spec.renamedASM
      case Some(_) => print_info_anyfail(title, lformat("~A is not a data ASM.", unitname.pp_unitname))
      case None => print_info_anyfail(title, lformat("~A is not installed.", unitname.pp_unitname))
    }

  /****** the project *******/

  /**
   * Repairs the project: its invalid units are reloaded, each after the units it uses; a unit
   * that does not reload stays invalid, and the others are reloaded all the same.
   */
  def FixProject : Devinfo = {
    val dvg = devinfodvg
    val below = (un : Unitname) => dvg.devallusingnames(dvg.get_devunit(un).unit_get_used_units.toSet)
    def fix(devinfo : Devinfo, todo : List[Unitname]) : Devinfo =
      if (todo.isEmpty) devinfo
      else {
        val ready = todo.filter(un => !todo.exists(other => other != un && other.specnamep && below(un).contains(other.name)))
        val next = if (ready.isEmpty) todo.head else ready.head
        val fixed = try devinfo.ReloadonlythisUnit(next)
                    catch { case Failure => println("Could not reload " + next.pp_unitname); devinfo }
        fix(fixed, todo.filterNot(_ == next))
      }
    val invalid = all_units(dvg).filter(du => !du.libp && du.unitstatus.unitinvalidp).map(_.unitname)
    val devinfo = fix(this, invalid)
    val left = all_units(devinfo.devinfodvg).filter(du => !du.libp && du.unitstatus.unitinvalidp)
    println(if (left.isEmpty) "The project has no invalid units."
            else lformat("Still invalid: ~{~A~^, ~}", left.map(_.unitname.pp_unitname)))
    devinfo
  }

  /**
   * Units of the project chosen by the user come from another project (which holds them
   * installed) from now on: they become library units, entered in the libraries file.
   */
  def makeLibrary : Devinfo = {
    val title = "Make library"
    val own = all_units(devinfodvg).filter(du => !du.libp && !du.unitstatus.unitcreatedp)
    if (own.isEmpty) print_info_anyfail(title, "The project has no installed units of its own.")
    val chosen = DialogFct.select_set(title, "Which units come from a library from now on?",
                                      own.map(du => (du.unitname.pp_unitname, du.unitname)))
    if (chosen.isEmpty) fail
    val devinfo = move_library_units(title, chosen)
    devinfo.save_library_entries(devinfo.library_entries :::
      chosen.map(un => List(un.name, unitkind(un), devinfo.devinfodvg.get_devunit(un).libname)))
    devinfo
  }

  /** Shows each specification of the project with its kind, status, the ones it uses and its library. */
  def viewSpecInfos : Devinfo = {
    val specs = devinfodvg.devspeclist.sortBy(_.specname)
    if (specs.isEmpty) print_info_anyfail("Specifications", "The project has no specifications.")
    val rows = specs.map(du => lformat("~A: ~A, ~A~A~A", du.specname,
      du.specspec.map(_.spectype).getOrElse("not installed"), status_name(du.unitstatus),
      if (du.specusing.isEmpty) "" else lformat(", using ~{~A~^, ~}", du.specusing),
      if (du.libp) ", library " + du.libname else ""))
    print_titled_info("Specifications", lformat("The ~A specifications of ~A:", specs.length, projectname),
                      lformat("~{~A~%~}", rows))
    this
  }

  /****** data ASMs *******/

  /** A reduction of the data ASM, to be filled in by the user. */
  def ReduceDataASM(unitname : Specname) : Devinfo =
    create_spec("Reduce data ASM", List(unitname.name),
                lformat("data asm reduction using ~A~%~%end data asm reduction~%", unitname.name))

  /** A renaming of the installed data ASM's machine to the new specification's name, to be filled in by the user. */
  def CreateASMRenamingSpecification(unitname : Specname) : Devinfo = {
    val machine = installed_dataasm("Rename data ASM", unitname).name.name
    create_named_spec("Rename data ASM", List(unitname.name), name =>
      lformat("rename ~A by~%  ~A \u2192 ~A;~%end rename~%", unitname.name, machine, name))
  }

  /**
   * Shows the operations of the installed data ASM with their programs labelled anew: each
   * statement that makes a step gets a label of the operation's name and a number.
   */
  def GenerateLabelsDataASM(unitname : Specname) : Devinfo = {
    val spec = installed_dataasm("Generate labelled programs", unitname)
    val decls = spec.decllist.collect { case d : Opdeclaration0 => d }
    if (decls.isEmpty) print_info_anyfail("Generate labelled programs", lformat("~A has no operations.", unitname.pp_unitname))
    // labelProg reads no labelling option; LabelOptions names none.
    val labelled = decls.map(decl => Reduced.rewriteDeclarationProg(decl, (sym, prog) =>
      ProgLabelling.labelProg(prog, sym.name, decl.declprocdecl.proc, decl.declprocdecl.fpl.allparams, null)))
    print_titled_info("Labelled programs", lformat("The operations of ~A, labelled:", spec.specname),
                      lformat("~{~A~2%~}", labelled))
    this
  }

  /** The generation of lock assertions for a data ASM has no basis in this system. */
  def GenerateAssertionsDataASM(unitname : Specname) : Devinfo =
    print_info_anyfail("Generate assertions", "Generating assertions is not available.")

  /****** the current unit's configuration and simplifier rules *******/

  /**
   * Reads the configuration file and the hidden simplifier rules file of the current unit again,
   * and makes the simplifier and forward rules from the specifications below it agree with them.
   */
  def ReloadConfig : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val configs = List(("simp", unit_stringlists(GlobalFileDirNames.config_file_name)))
    val hidden = unit_stringlists(GlobalFileDirNames.hidden_simp_rules_filename)
    val bases = sysinfo.sysdatas.speclemmabases
    val speclinfos = bases.flatMap(_.speclbbases).flatMap(_.instlbbase.thelemmas).filter(_.lemmagoal.seqgoalp)
    val specswfs = speclinfos.map(_.thelemmawithglobalsimpfeatures)
    val specseqs = speclinfos.map(_.thelemma)
    val oldsimps = sysinfo.sysdatas.datacurrentsimps.filter(specswfs.contains)
    val oldforws = sysinfo.sysdatas.datacurrentforwards.filter(specseqs.contains)
    val newsimps = bases.get_all_simprules_config(configs, hidden).map(_.thelemmawithglobalsimpfeatures)
    val newforws = bases.get_all_forwardrules_config(configs).map(_.thelemma)
    val sysinfo1 = sysinfo.set_sysinfo_simpstuff(
      GenerateRules.detdifference_swf(newsimps, oldsimps), GenerateRules.detdifference_swf(oldsimps, newsimps),
      Primitive.detdifference(newforws, oldforws), Primitive.detdifference(oldforws, newforws),
      Nil, Nil, Nil, Nil, unit_info.unitinfobase, devinfodvg)
    DialogFct.write_status("The configuration is reloaded.")
    put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1))
  }

  /**
   * Hides simplifier rules of a specification below the current unit that the user chooses: they
   * are no longer used, and the unit's hidden simplifier rules file names them.
   */
  def HideSimplifierRules : Devinfo = {
    val title = "Hide simplifier rules"
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val choices = devinfospecbases.flatMap(sb => sb.speclbbases.map(ib =>
      (if (ib.instlbname == "") sb.speclbname else sb.speclbname + " " + ib.instlbname,
       (sb.speclbname, ib.instlbname, ib.instlbbase))))
    if (choices.isEmpty) print_info_anyfail(title, "The unit uses no specification.")
    val (specname, instname, base) = OutputFunctions.print_buttonlist_2(title, "The simplifier rules of which specification?", choices)
    val lines = unit_stringlists(GlobalFileDirNames.hidden_simp_rules_filename)
    val (hide, hidden) = SpecFct.get_hiddens_for_specbase(specname, instname, lines)
    val rules = base.simprules_from_base(hide, hidden).sortBy(_.lemmaname)
    if (rules.isEmpty) print_info_anyfail(title, lformat("~A has no simplifier rules that are not hidden.", specname))
    val chosen = DialogFct.select_set(title, "Hide which simplifier rules?", rules.map(l => (l.lemmaname, l)))
    if (chosen.isEmpty) fail
    val names = chosen.map(_.lemmaname)
    val inst0 = if (instname == "") "$" else instname
    val line = List(specname, inst0, if (hide) "+" else "-") ::: (if (hide) hidden ::: names else hidden.filterNot(names.contains))
    val newlines = lines.filterNot(l => l.length > 2 && l.head == specname && l(1) == inst0) :+ line
    kiv.fileio.file.write_lines_into_file(unit_filename(GlobalFileDirNames.hidden_simp_rules_filename),
                                          newlines.map(_.mkString(" ")), false)
    val sysinfo1 = sysinfo.set_sysinfo_simpstuff(Nil, chosen.map(_.thelemmawithglobalsimpfeatures), Nil, Nil,
                                                 Nil, Nil, Nil, Nil, unit_info.unitinfobase, devinfodvg)
    put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1))
  }

  /** Hiding formulas has no basis in this system. */
  def HideFormulas : Devinfo =
    print_info_anyfail("Hide formulas", "Hiding formulas is not available.")

  /****** heuristics and parser abbreviations *******/

  /** Selects the heuristics that the heuristics file of the current unit names. */
  def ReadHeuristicsFile() : Devinfo = {
    val fname = unit_filename(heuristics_file_name)
    if (!kiv.fileio.file.file_existsp(fname)) print_info_anyfail("Heuristics", lformat("There is no file ~A.", fname))
    val names = kiv.fileio.file.read_file_into_string(fname).split("\n").map(_.trim).filter(_ != "").toList
    DialogFct.send(kiv.communication.UpdateUnitOwnHeuristicSetEvent(names))
    devinput_heuristic_arg(names, None)
  }

  /** Writes the names of the heuristics into the heuristics file of the current unit. */
  def WriteHeuristicsFile(heunames : List[String]) : Devinfo = {
    val fname = unit_filename(heuristics_file_name)
    if (!kiv.fileio.file.write_lines_into_file(fname, heunames, false))
      print_info_anyfail("Heuristics", lformat("The file ~A could not be written.", fname))
    DialogFct.send(kiv.communication.UpdateUnitOwnHeuristicSetEvent(heunames))
    DialogFct.write_status(lformat("The heuristics are written to ~A.", fname))
    this
  }

  /** Writes the parser abbreviations into the abbreviations file of the current unit. */
  def SaveParserAbbrevations() : Devinfo = {
    val abbrevs = Parse.get_parser_abbreviations
    if (abbrevs.isEmpty) print_info_anyfail("Parser abbreviations", "There are no parser abbreviations.")
    // abbreviations are switched off while printing, so the expressions are written unabbreviated
    Parse.set_parser_abbreviations(Nil)
    // in the form that LoadParserAbbrevations reads back
    val lines = try "parser abbreviations" :: abbrevs.flatMap { case (sym, exprs) => exprs.map(e => lformat("  ~A : ~A;", sym.name, e)) }
                finally Parse.set_parser_abbreviations(abbrevs)
    val fname = unit_filename(GlobalFileDirNames.parser_abbrevs_file_name)
    if (!kiv.fileio.file.write_lines_into_file(fname, lines, false))
      print_info_anyfail("Parser abbreviations", lformat("The file ~A could not be written.", fname))
    DialogFct.write_status(lformat("The parser abbreviations are written to ~A.", fname))
    this
  }
}
