package jkiv.gui.strategywindow

import javax.swing.JToolBar

import jkiv.GlobalProperties

/** A tool bar whose colour is named as in GlobalProperties. */
class JKivToolBar extends JToolBar {
  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))
}
