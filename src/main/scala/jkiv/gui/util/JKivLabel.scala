package jkiv.gui.util

import javax.swing.JLabel

import jkiv.GlobalProperties

/** A label whose font and colours are named as in GlobalProperties. */
class JKivLabel(text: String) extends JLabel(text) {
  def this() = this("")
  setFont(GlobalProperties.getFont("Label"))

  def setFont(name: String): Unit = setFont(GlobalProperties.getFont(name))
  def setForeground(name: String): Unit = setForeground(GlobalProperties.getColor(name))
  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))
}
