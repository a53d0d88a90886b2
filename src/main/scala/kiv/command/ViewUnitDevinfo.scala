package kiv.command

import kiv.fileio.file
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.project.Unitname
import kiv.util.Basicfuns.{fail, orl, print_info, print_info_anyfail}

trait ViewUnitDevinfo {
  this: Devinfo =>

  /**
   * Shows the text of a unit's specification (or module) file. Like the other view commands, it
   * leaves the state as it is by failing afterwards.
   */
  def devinput_view_unit_arg(unit_name: Unitname): Nothing = {
    val filename = unitfile(unit_name)
    val text = orl(file.read_file_into_string(filename),
                   print_info_anyfail("View unit", lformat("Cannot read ~A.", filename)))
    print_info(unit_name.pp_unitname, text)
    fail
  }

  /** The window command (the unit's entry in the development graph's menu). */
  def ViewUnit(unitname: Unitname): Devinfo = devinput_view_unit_arg(unitname)
}
