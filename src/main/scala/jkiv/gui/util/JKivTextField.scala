package jkiv.gui.util

import javax.swing.JTextField

import jkiv.GlobalProperties

/** A text field in the font of the formulas. */
class JKivTextField(text: String) extends JTextField(text) {
  def this() = this("")
  setFont(GlobalProperties.getFont("KIV"))
}
