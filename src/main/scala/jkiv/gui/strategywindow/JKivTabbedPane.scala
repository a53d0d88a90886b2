package jkiv.gui.strategywindow

import javax.swing.JTabbedPane

import jkiv.GlobalProperties

/** Tabs whose colours are named as in GlobalProperties. */
class JKivTabbedPane extends JTabbedPane {
  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))
  def setForeground(name: String): Unit = setForeground(GlobalProperties.getColor(name))
}
