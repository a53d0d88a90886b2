package jkiv.gui.strategywindow

import javax.swing.{Icon, JButton}

import jkiv.GlobalProperties

/** A button of the tool bar whose colours are named as in GlobalProperties. */
class JKivButton(icon: Icon) extends JButton(icon) {
  setFocusable(false)

  def setForeground(name: String): Unit = setForeground(GlobalProperties.getColor(name))
  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))
}
