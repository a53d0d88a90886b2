package jkiv.gui.menu

import javax.swing.JMenu

/** The menus of the unit window's menu bar, shown while that window is up; each entry sends its
 *  command through a jkiv.KivAction. */
object UnitMenus {
  def menus: List[JMenu] = Nil
}
