/*
 * Shows or reloads the pattern entries kept in the current unit's system data; reloading reads the
 * patterns from the module directory against the current signature, converts them with the
 * speclemma bases, and stores them back via put_unitinfo.
 */
package kiv.command

import kiv.fileio.LoadFct
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns.{fail, print_info}

trait PatternsDevinfo {this:Devinfo =>

   def devinput_show_patterns: Nothing  = {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      print_info("Specific entries:",sysinfo.sysdatas.patternentries.print_patternentries)
      // fail has type Nothing, so showing the patterns never returns a Devinfo normally.
      fail
   }

   def devinput_reload_patterns : Devinfo = {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val csig = unit_info.unitinfocursig
      val base = unit_info.unitinfobase
      val data = sysinfo.sysdatas
      devinfodvg
      val spbases = data.speclemmabases
      val new_mod_spec = LoadFct.load_patterns_til_ok(data.moduledirectory, csig)
      val condis = Patterns.convert_modspec(sysinfo.sysunitname, new_mod_spec, base, spbases)
      val new_data = data.copy(patternentries = condis)
      val new_sysinfo = sysinfo.setSysdatas(new_data)
      put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo))
   }

}
