package jkiv.gui.menu

import javax.swing.JMenu

import jkiv.GlobalProperties

/** A menu (or submenu) whose font and colours are named as in GlobalProperties. */
class JKivMenu(text: String) extends JMenu(text) {
  setFont(GlobalProperties.getFont("Label"))

  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))
  def setForeground(name: String): Unit = setForeground(GlobalProperties.getColor(name))
}
