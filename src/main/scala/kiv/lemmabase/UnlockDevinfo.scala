/*
 * Unlocks a unit's lemma directory. The interactive entry reports when check_lockdir finds no
 * lock; otherwise it asks for confirmation before calling the unlocking step, which ends in fail
 * after unlocking.
 */
package kiv.lemmabase
import kiv.kivstate.{Devinfo}
import kiv.gui.DialogFct
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns.{fail, show_info_anyfail}

trait UnlockDevinfo {self:Devinfo =>
  def devinput_unlock_dir_arg = {
    val unit_info = get_unitinfo
    val base = unit_info.unitinfobase
    Basicfuns.unlockdir(base.lemmadir)
    fail
  }
  def devinput_unlock_dir = {
    val unit_info = get_unitinfo
    val base = unit_info.unitinfobase
    if (Basicfuns.check_lockdir(base.lemmadir))
      show_info_anyfail("The directory is not locked.")
    else {
      val ok = DialogFct.confirm(lformat("Really unlock ~A?", base.lemmadir))
      if (ok) devinput_unlock_dir_arg else fail
    }
  }
}
