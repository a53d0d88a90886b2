package kiv.project

import kiv.gui.{DialogFct, file}
import kiv.kivstate.Devinfo

trait DevprovedDevinfo { self : Devinfo =>

  /** The specifications below the unit, whose lemmas its proofs may use. */
  def units_below(unit_name : Unitname) : Set[String] =
    devinfodvg.devallusingnames(devinfodvg.get_devunit(unit_name).unit_get_used_units.toSet)

  /**
   * Leaves the proved state for the groups of units (each group entered it together): the locks
   * that groups with one of these units hold on the lemmas of the units below are removed (in the files and in the open
   * units), their proved state infos are deleted, they become installed again, and the
   * development graph is saved and drawn again (and the open unit's summary shown again).
   */
  def leave_proved_state_save_dvg(unitgroups : List[List[Unitname]]) : Devinfo =
    if (unitgroups.isEmpty) this
    else {
      DialogFct.write_status("Leaving the proved state ...")
      val units = unitgroups.flatten.distinct
      val below = units.flatMap(units_below).distinct.map(Specname(_) : Unitname)
      for (spec <- below) {
        val dir = unitdir(spec)
        val locks = file.load_provedstatelocks_til_ok(dir)
        val new_locks = locks.map { case (lem_name, groups) => (lem_name, groups.filterNot(_.exists(units.contains))) }
                             .filter(_._2.nonEmpty)
        if (new_locks != locks) file.save_provedstatelocks_til_ok(new_locks, dir)
      }
      for (unit <- units) file.delete_provedstateinfo_til_ok(unitdir(unit))
      val dvg = units.foldLeft(devinfodvg)((dvg, unit) => dvg.set_unit_status(unit, Unitinstalled))
      dvg.save_devgraph_til_ok()
      val new_units = devinfounits.map { unit_info =>
        if (!below.contains(unit_info.unitinfoname)) unit_info
        else {
          val sysinfo = unit_info.unitinfosysinfo
          val locks = file.load_provedstatelocks_til_ok(unitdir(unit_info.unitinfoname))
          unit_info.copy(unitinfosysinfo = sysinfo.setSysdatas(sysinfo.sysdatas.copy(provedstatelocks = locks)))
        }
      }
      val devinfo = copy(devinfodvg = dvg, devinfounits = new_units)
      devinfo.correct_window
      devinfo.dlg_send_current_unit_summary
      devinfo
    }
}
