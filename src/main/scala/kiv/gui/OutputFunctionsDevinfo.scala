/*
 * Restores the status line from the system state when a unit is current, otherwise writes the
 * project directory.
 */
package kiv.gui

import kiv.kivstate.Devinfo

trait OutputFunctionsDevinfo {
  self: Devinfo =>
  def restore_message(): Unit =
    if(devinfocurrentunitp) devinfosysinfo.restore_line()
    else OutputFunctions.write_projectdir_plus(this)
}
