package jkiv.gui.menu

import javax.swing.{JMenu, JMenuItem}

import jkiv.{GlobalProperties, KivAction}
import kiv.communication.Command

/** A menu (or submenu) whose font and colours are named as in GlobalProperties. */
class JKivMenu(text: String) extends JMenu(text) {
  setFont(GlobalProperties.getFont("Label"))

  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))
  def setForeground(name: String): Unit = setForeground(GlobalProperties.getColor(name))
}

object JKivMenu {
  /** A menu of entries (name, command), each sending its command; null stands for a separator. */
  def apply(name: String, entries: (String, Command)*): JKivMenu = {
    val m = new JKivMenu(name)
    for (e <- entries) if (e == null) m.addSeparator() else m.add(new JMenuItem(new KivAction(e._1, e._2)))
    m
  }
}
