package kiv.project

import scala.collection.mutable.HashMap

import kiv.fileio.Directory
import kiv.fileio.Directory.concdir
import kiv.fileio.GlobalFileDirNames
import kiv.gui.{DialogFct, OutputFunctions, file}
import kiv.heuristic.PatternEntries
import kiv.kivstate.{Datas, Devinfo, Modulelemmapt, Noproofstate, Options, Predlogiclemmapt, Systeminfo, Unitinfo}
import kiv.lemmabase.{Basicfuns, Instlemmabase, Lemmabase, Speclemmabase, Speclemmabasefct}
import kiv.lemmabase.SpeclemmabaseList._
import kiv.proof.{Seq, Treeinfo}
import kiv.signature.DefNewSig
import kiv.simplifier.Datasimpstuff
import kiv.spec.Spec

object WorkOnUnit {

  /**
   * The state of the project in the current directory with the unit open and current (windowsp:
   * whether the state switches windows and asks the user).
   */
  def workonunit(unit_name : Unitname, windowsp : Boolean) : Devinfo =
    Devinfo.current_project_devinfo.copy(devinfoswitchwindowsp = windowsp, devinfointeractivep = windowsp)
      .open_unit(unit_name)
}

trait WorkOnUnitDevinfo { self : Devinfo =>

  /**
   * The unit's theorem base with the specification's axioms (a specification's base that is not
   * saved yet) and the proof obligations missing in it (on first opening and those missing later),
   * saved as the unit's Save saves it (nothing left to save) when it got some.
   */
  def complete_unit_base(unit_name : Unitname, spec : Spec, base0 : Lemmabase, lemmadir : Directory) : Lemmabase = {
    val newp = !kiv.fileio.file.file_existsp(concdir(lemmadir.truename, GlobalFileDirNames.global_lemma_filename)) && !unit_name.modulenamep
    val axioms = if (newp) spec.get_all_axiom_linfos_spec(true) else Nil
    val obligations = spec.get_missing_obligation_linfos_spec(base0, axioms.map(_.lemmaname))
    if (!newp && obligations.isEmpty) base0
    else {
      file.mkdirhier(lemmadir)
      base0.add_some_linfos_fast_nocheck(axioms ::: obligations).save_lemmas(Nil, spec.specsignature.toCurrentsigWithKeep)
    }
  }

  /**
   * The command Work on: opens the unit (asks which installed unit if none is given) and shows it
   * with its theorem base.
   */
  def WorkOnUnit(unitname : Option[Unitname]) : Devinfo = {
    val unit_name = unitname.getOrElse {
      val dvg = devinfodvg
      val units = dvg.devinstalledspecs.map(Specname(_) : Unitname) ::: dvg.devinstalledmods.map(Modulename(_) : Unitname)
      if (units.isEmpty) kiv.util.Basicfuns.print_info_fail("Work on unit", "There is no installed unit.")
      OutputFunctions.print_buttonlist_2("Work on unit", "Work on which unit?", units.map(u => (u.pp_unitname, u)))
    }
    val devinfo = open_unit(unit_name)
    devinfo.switch_windows
    devinfo.dlg_send_open_units
    devinfo.dlg_send_current_unit_summary
    devinfo.dlg_send_current_theorembase
    devinfo
  }

  /**
   * The command Leave Proved State for the units, which entered the proved state together (none
   * given: the proved units of the project that the user chooses).
   */
  def LeaveProvedState(unitnames0 : List[Unitname]) : Devinfo = {
    val unitnames = if (unitnames0.nonEmpty) unitnames0 else {
      val dvg = devinfodvg
      val proved = (dvg.devspeclist ::: dvg.devmodlist).filter(du => !du.libp && du.unitstatus.unitprovedp).map(_.unitname)
      if (proved.isEmpty) kiv.util.Basicfuns.print_info_fail("Leave proved state", "There is no unit in the proved state.")
      DialogFct.select_set("Leave proved state", "Which units leave the proved state?", proved.map(un => (un.pp_unitname, un)))
    }
    if (unitnames.isEmpty) kiv.util.Basicfuns.fail
    unitnames.foreach(un => if (!devinfodvg.unit_provedp(un))
      kiv.util.Basicfuns.print_info_fail("Leave proved state", un.pp_unitname + " is not in the proved state."))
    leave_proved_state_save_dvg(List(unitnames))
  }

  /**
   * The theorem bases of the specifications that the unit uses (below it), each as its own
   * instance (named ""), with an instance for each instantiation, actualization and renaming among
   * them that maps it, each after those it uses (the last read first).
   */
  def used_speclemmabases(unit_name : Unitname) : List[Speclemmabase] = {
    val dvg = devinfodvg
    val used = dvg.devallusingnames(dvg.get_devunit(unit_name).unit_get_used_units.toSet)
    // each specification after those it uses
    def order(done : List[String], todo : List[String]) : List[String] = todo match {
      case Nil => done
      case name :: rest =>
        if (done.contains(name)) order(done, rest)
        else {
          val below = dvg.devget_spec(name).specusing.filterNot(done.contains)
          if (below.isEmpty) order(done :+ name, rest) else order(done, below ::: todo)
        }
    }
    order(Nil, used.toList.sorted).foldLeft(List[Speclemmabase]()) { (specbases, name) =>
      val spec = dvg.get_spec_dvg(name)
      val below = dvg.devallusingnames(dvg.devget_spec(name).specusing.toSet)
      val lemmadir = unitlemmadir(Specname(name))
      val base0 = Basicfuns.load_lemmabase_no_fuss(lemmadir)
      // a specification not worked on yet has the theorem base of its axioms, as open_unit makes it
      val base = if (kiv.fileio.file.file_existsp(concdir(lemmadir.truename, GlobalFileDirNames.global_lemma_filename))) base0
                 else { val axioms = spec.get_all_axiom_linfos_spec(true)
                        base0.add_some_linfos_fast_nocheck(axioms ::: spec.get_missing_obligation_linfos_spec(base0, axioms.map(_.lemmaname))) }
      val instbase = Speclemmabasefct.augment_base_to_instbase(name, base, specbases.filter(sb => below.contains(sb.speclbname)), spec)
      // an instantiation, actualization or renaming gives the specification it maps that one's theorems,
      // mapped by its mapping or morphism, as an instance named after it
      val mapped = if (!(spec.instantiatedspecp || spec.actualizedspecp || spec.renamedspecp)) specbases else {
        val gspec = if (spec.renamedspecp) spec.renspec else spec.parameterizedspec
        val ginst = specbases.get_specbases_for_spec(gspec.specname).speclbbases.head
        val inst = if (spec.instantiatedspecp)
          Instlemmabase(name, ginst.instlbbase.apply_mapping_lemmabase(spec.mapping, gspec, spec.specvars), Nil, Nil,
                        ginst.instlbrecdefs.flatMap(_.apply_mapping(spec.mapping, gspec.specvars, spec.specvars)), None, None)
        else Instlemmabase(name, ginst.instlbbase.apply_morphism(spec.morphism), Nil, Nil,
                           ginst.instlbrecdefs.map(_.apply_morphism(spec.morphism)), None, None)
        specbases.map(sb => if (sb.speclbname == gspec.specname) sb.copy(speclbbases = sb.speclbbases :+ inst) else sb)
      }
      Speclemmabase(name, List(instbase)) :: mapped
    }
  }

  /**
   * The state with the unit open and current: its specification (of a module: the module's
   * specification), its theorem base (made from the axioms and proof obligations of a specification
   * the first time; obligations missing from it are added later),
   * the bases of the specifications below it and the simplifier, elimination and rewrite rules
   * computed from them, and no proof. A unit that is open already just becomes current.
   */
  def open_unit(unit_name : Unitname) : Devinfo =
    if (unit_loadedp(unit_name)) copy(currentUnit = Some(unit_name))
    else {
      val dvg = devinfodvg
      val devunit = dvg.get_devunit(unit_name)
      if (devunit.unitstatus.unitcreatedp)
        kiv.util.Basicfuns.print_info_fail("Work on unit", unit_name.pp_unitname + " is not installed.")
      DialogFct.write_status("Loading " + unit_name.pp_unitname + " ...")
      val spec : Spec = if (unit_name.modulenamep) dvg.get_module_dvg(unit_name.name).modulespec else dvg.get_spec_dvg(unit_name.name)
      DefNewSig.setcurrentsig(spec.specsignature)
      val cursig = spec.specsignature.toCurrentsigWithKeep
      val dir = unitdir(unit_name)
      val lemmadir = unitlemmadir(unit_name)
      // a module's theorems start with no file (no axioms), and its base is saved into this folder
      if (unit_name.modulenamep) file.mkdirhier(lemmadir)
      val base0 = Basicfuns.load_lemmabase_til_ok(Some(cursig), lemmadir, true)
      val base = complete_unit_base(unit_name, spec, base0, lemmadir)
      val specbases = used_speclemmabases(unit_name)
      val recdefs = Speclemmabasefct.augment_base_to_instbase(unit_name.name, base, specbases, spec).instlbrecdefs
      val datas = Datas(unit_name.name, dir, lemmadir, spec, specbases, Datasimpstuff.datanosimp, Nil, Nil, Nil, Nil,
                        base.gen_elimrules(specbases, true), file.load_provedstatelocks_til_ok(dir),
                        (HashMap(), HashMap()), (HashMap(), HashMap()), HashMap(), HashMap(), PatternEntries(Nil),
                        Nil, kiv.smt.Algorithm.smtdatalist(unit_name.name, spec, base, specbases, dvg), Nil)
      val sysinfo0 = Systeminfo(unit_name, Noproofstate(), if (unit_name.modulenamep) Modulelemmapt else Predlogiclemmapt,
                                "", devunit.unitstatus.unitprovedp, datas, Options.default_options, 0, 0, 0, 0, true, false,
                                Nil, Nil, Nil, false, 0, Nil, Nil)
      val sysinfo = sysinfo0
        .set_sysinfo_simpstuff(specbases.get_all_simprules(Nil).map(_.thelemmawithglobalsimpfeatures), Nil,
                               specbases.get_all_forwardrules.map(_.thelemma), Nil, Nil, Nil, Nil, Nil, base, dvg)
        .adjust_local_sysinfo_simpstuff(base, dvg)
        .compute_lemma_hierarchy_sysinfo(base)
        .compute_context_rewrite_sysinfo(base, recdefs)
      val unit_info = Unitinfo(unit_name, sysinfo, base, Treeinfo(Seq.null_seq, Nil), cursig, recdefs)
      put_unitinfo(unit_info).copy(currentUnit = Some(unit_name))
    }
}
