package jkiv.gui.strategywindow

import javax.swing.{Icon, JToggleButton}

import jkiv.GlobalProperties

/** A button of the tool bar whose colours are named as in GlobalProperties. */
class JKivToggleButton(icon: Icon) extends JToggleButton(icon) {
  setFocusable(false)

  def setForeground(name: String): Unit = setForeground(GlobalProperties.getColor(name))
  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))
}
