package kiv.lemmabase

import kiv.gui.DialogFct
import kiv.kivstate.Devinfo

trait SaveLemmasDevinfo { self : Devinfo =>

  /** Saves the theorem base of the current unit (with the proofs changed since the last save). */
  def devinput_save_lemmas : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    DialogFct.write_status("Saving the theorems ...")
    val keep = if (sysinfo.current_proofp) List(sysinfo.proofname) else Nil
    val new_base = unit_info.unitinfobase.save_lemmas_param(keep, sysinfo, unit_info.unitinfocursig)
    val sysinfo1 = sysinfo.setBasemodifiedp(false)
    val devinfo1 = put_unitinfo(unit_info.copy(unitinfobase = new_base, unitinfosysinfo = sysinfo1))
    devinfo1.dlg_send_current_theorembase
    sysinfo1.restore_line()
    devinfo1
  }
}
