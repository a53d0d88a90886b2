package jkiv.gui.util

import javax.swing.JPanel

import jkiv.GlobalProperties

/** A panel whose colours are named as in GlobalProperties. */
class JKivPanel extends JPanel {
  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))
  def setForeground(name: String): Unit = setForeground(GlobalProperties.getColor(name))
}
